/*
 * Finds audio files on external storage in two ways. The quick search recursively walks the public
 * Music directory, filters files by a keyword, and returns Song objects straight away. The deep
 * scan walks all of primary storage, checks each file's size and duration with
 * MediaMetadataRetriever, and writes the files that pass to a JSON file. init must run first,
 * because it sets both directories; until then cover extraction yields an empty URI and every
 * cache operation does nothing. Both modes use parseFileName as a name/artist fallback and
 * extractEmbeddedCover for cover files. The count, timestamp and search readers each reload and
 * reparse the JSON file on every call.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.util.Log
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 本地音乐扫描器。
 *
 * 支持两种模式：
 *   1. 快速搜索（搜索框直接搜本地）——仅扫描音乐目录
 *   2. 深度扫描（手动触发）——扫描全盘，过滤无效文件，写入扫描缓存
 */
object LocalMusicScanner {

    /**
     * Snapshot passed to onProgress. foundCount is taken before the current file is validated, so
     * it excludes that file.
     */
    data class ScanProgress(
        val scannedCount: Int,
        val foundCount: Int,
        val currentPath: String
    )

    /**
     * One validated file as stored in the scan cache. duration is in milliseconds and is 0 when
     * the retriever reported none.
     */
    data class ScanSong(
        val name: String,
        val artist: String,
        val path: String,
        val duration: Long,
        val size: Long,
        val coverUri: String
    )

    /**
     * Set by init. While it is null, extractEmbeddedCover returns an empty string for every file.
     */
    private var coverCacheDir: File? = null
    /**
     * Set by init to filesDir. While it is null, saving, loading and clearing the scan cache all
     * return early.
     */
    private var scanCacheDir: File? = null

    /**
     * Checked against the lowercased extension, so "Song.MP3" also matches.
     */
    private val SUPPORTED_EXTENSIONS = listOf("mp3", "flac", "wav", "m4a", "aac", "ogg")

    // ── 过滤规则 ──

    /** 过滤：时长 < 10 秒（提示音效） */
    private const val MIN_DURATION_MS = 10_000L

    /** 过滤：文件大小 < 50KB（无效/损坏文件） */
    private const val MIN_FILE_SIZE_BYTES = 51_200L

    /** 系统目录黑名单：扫描全盘时跳过这些目录 */
    private val EXCLUDED_DIR_NAMES = setOf(
        "android", "Android",
        ".thumbnails", "DCIM", "Pictures", "pictures",
        "Movies", "movies", "Documents", "documents",
        "Download", "download",
        "backups", "Backups",
        ".cache", "cache", ".tmp", "tmp",
        "system", "System"
    )

    /**
     * One file per app; each completed deep scan overwrites it entirely.
     */
    private const val SCAN_CACHE_FILE_NAME = "scan_cache.json"

    /**
     * 初始化封面缓存目录 + 扫描缓存目录。
     */
    fun init(context: Context) {
        val coverDir = File(context.cacheDir, "local_covers")
        if (!coverDir.exists()) coverDir.mkdirs()
        coverCacheDir = coverDir

        val scanDir = context.filesDir
        if (!scanDir.exists()) scanDir.mkdirs()
        scanCacheDir = scanDir
    }

    // ════════════════════════════════════════════════════
    // 模式 1：快速搜索（仅扫描音乐目录，用于搜索框）
    // ════════════════════════════════════════════════════

    fun searchLocalMusic(keyword: String): List<MusicSourceService.Song> {
        val results = mutableListOf<MusicSourceService.Song>()
        val searchDirs = mutableListOf<File>()

        // 常见目录
        val musicDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
        // The app subdirectory below lies inside Music, so its files are reached by both walks.
        // The distinctBy at the end keeps only the first Song for each name+artist key.
        searchDirs.add(musicDir)
        // 应用专属子目录
        searchDirs.add(File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            "次元惜"
        ))

        // A blank keyword trims to empty, which turns off filtering so every supported file is
        // returned.
        val lowerKeyword = keyword.lowercase().trim()

        for (dir in searchDirs) {
            // Directories that are missing or are not directories are skipped without error.
            if (dir.exists() && dir.isDirectory) {
                scanDirectoryForSearch(dir, lowerKeyword, results)
            }
        }

        // 去重
        return results
            .distinctBy { "${it.name}${it.artist}" }
    }

    /**
     * Depth-first walk with no blacklist or hidden-file skipping, unlike walkAndScan. Results are
     * appended in listFiles order, unsorted.
     */
    private fun scanDirectoryForSearch(dir: File, keyword: String, results: MutableList<MusicSourceService.Song>) {
        // listFiles gives null for unreadable paths, which ends this branch quietly.
        val files = dir.listFiles() ?: return
        for (file in files) {
            if (file.isDirectory) {
                scanDirectoryForSearch(file, keyword, results)
            } else {
                val ext = file.extension.lowercase()
                if (ext in SUPPORTED_EXTENSIONS) {
                    val fileName = file.nameWithoutExtension
                    // Quick mode takes name and artist from the file name only; tags are not read.
                    val (songName, artist) = parseFileName(fileName)

                    // 过滤关键词
                    if (keyword.isNotEmpty()) {
                        // Matches on "name artist" joined with a space. For example, "Rain - Alex"
                        // becomes "rain alex", which contains the keyword "alex".
                        val match = "$songName $artist".lowercase().contains(keyword)
                        if (!match) continue
                    }

                    // 提取嵌入封面
                    val coverUri = extractEmbeddedCover(file)

                    // Duration is passed as 0 because quick mode never reads metadata. The cover
                    // is extracted only after the keyword check passes.
                    results.add(
                        MusicSourceService.Song(
                            songName,
                            artist,
                            "本地音乐",
                            coverUri,
                            "",
                            0,
                            localPath = file.absolutePath,
                            source = "local"
                        )
                    )
                }
            }
        }
    }

    // ── 工具：从嵌入封面缓存 ──

    internal fun extractEmbeddedCover(audioFile: File): String {
        // Before init, no cover is cached and callers receive an empty string.
        val coverDir = coverCacheDir ?: return ""
        // A fresh retriever per call, released in the finally block whatever the outcome.
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(audioFile.absolutePath)
            val coverData = retriever.embeddedPicture
            if (coverData == null || coverData.isEmpty()) return ""
            // The hex hash of the full path is appended so that a/song.mp3 and b/song.mp3 get
            // separate cover files despite sharing a base name.
            val coverFile = File(
                coverDir,
                "${audioFile.nameWithoutExtension}_${Integer.toHexString(audioFile.absolutePath.hashCode())}.jpg"
            )
            // An existing cover is reused when its byte length equals the embedded picture's, so
            // repeated searches skip rewriting it. Only the length is compared.
            if (coverFile.exists() && coverFile.length() == coverData.size.toLong()) {
                return "file://${coverFile.absolutePath}"
            }
            coverFile.writeBytes(coverData)
            return "file://${coverFile.absolutePath}"
        } catch (_: Exception) {
            return ""
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }
    }

    /**
     * Separators are tried in list order, and the first one present splits at its first
     * occurrence. The left side becomes the name and the right side the artist. For example, "Rain
     * - Alex" gives (Rain, Alex) and "My_Song" gives (My, Song). With no separator, the whole
     * trimmed name is returned with 未知艺术家.
     */
    private fun parseFileName(fileName: String): Pair<String, String> {
        val separators = listOf(" - ", "-", "——", "_")
        for (sep in separators) {
            if (fileName.contains(sep)) {
                val parts = fileName.split(sep, limit = 2)
                if (parts.size == 2) {
                    return Pair(parts[0].trim(), parts[1].trim())
                }
            }
        }
        return Pair(fileName.trim(), "未知艺术家")
    }

    // ════════════════════════════════════════════════════
    // 模式 2：深度扫描（手动触发，扫描全盘，过滤+缓存）
    // ════════════════════════════════════════════════════

    /**
     * 检查是否已获得 MANAGE_EXTERNAL_STORAGE 权限（Android 11+）。
     */
    fun hasManageStoragePermission(context: Context): Boolean {
        // Reports whether the app holds all-files access; the context argument is not consulted.
        return Environment.isExternalStorageManager()
    }

    /**
     * 深度扫描全盘音频文件。
     *
     * 过滤规则：
     *   - 文件大小 ≥ 50KB
     *   - 音频时长 ≥ 10 秒
     *   - 排除系统目录黑名单
     *   - 提取封面、艺术家、标题
     *
     * @param context  上下文
     * @param onProgress  进度回调（在主线程触发）
     * @return 有效歌曲总数
     */
    suspend fun scanAllStorage(
        context: Context,
        onProgress: (ScanProgress) -> Unit
    ): Int = withContext(Dispatchers.IO) {
        // Primary external storage root; walkAndScan prunes the tree below it using the blacklist.
        val root = Environment.getExternalStorageDirectory()
        val results = mutableListOf<ScanSong>()
        // Counts every supported-extension file handed to the callback, including ones
        // validateAndParse later rejects.
        var scannedCount = 0

        // One retriever is shared by every validateAndParse call, which re-targets it with
        // setDataSource. extractEmbeddedCover still opens its own.
        val retriever = MediaMetadataRetriever()
        try {
            walkAndScan(root, retriever) { file ->
                scannedCount++
                // 第 1 个及此后每 20 个文件通知一次进度
                if (scannedCount % 20 == 0 || scannedCount == 1) {
                    // Sent at files 1, 20, 40, 60, and so on.
                    val progress = ScanProgress(
                        scannedCount = scannedCount,
                        foundCount = results.size,
                        currentPath = file.absolutePath
                    )
                    // Hops to Main only for the callback, then resumes on IO for validation.
                    withContext(Dispatchers.Main) {
                        onProgress(progress)
                    }
                }

                // 校验文件是否有效
                val song = validateAndParse(file, retriever)
                if (song != null) {
                    results.add(song)
                }
            }

            // 最终进度
            val finalProgress = ScanProgress(
                scannedCount = scannedCount,
                foundCount = results.size,
                currentPath = "扫描完成"
            )
            // The final report uses completion text in place of a path, so the UI can show the
            // totals.
            withContext(Dispatchers.Main) {
                onProgress(finalProgress)
            }
        } finally {
            try { retriever.release() } catch (_: Exception) {}
        }

        // 保存扫描缓存
        saveScanCache(results)

        // Saving and returning happen only after the walk finishes normally. If it throws or is
        // cancelled, the retriever is still released, but the previous cache file is left
        // untouched.
        return@withContext results.size
    }

    /**
     * 递归遍历目录树，对每个支持格式的音频文件调用 onFile。
     */
    private suspend fun walkAndScan(
        dir: File,
        retriever: MediaMetadataRetriever,
        onFile: suspend (File) -> Unit
    ) {
        // Unreadable directories are skipped.
        val files = dir.listFiles() ?: return
        for (file in files) {
            // Directory names are compared exactly, so both capitalizations are listed in
            // EXCLUDED_DIR_NAMES. Any name starting with "." is also skipped.
            if (file.isDirectory) {
                // 跳过黑名单目录
                if (file.name in EXCLUDED_DIR_NAMES) continue
                // 跳过隐藏目录
                if (file.name.startsWith(".")) continue
                walkAndScan(file, retriever, onFile)
            } else {
                // 跳过隐藏文件
                if (file.name.startsWith(".")) continue
                val ext = file.extension.lowercase()
                if (ext in SUPPORTED_EXTENSIONS) {
                    onFile(file)
                }
            }
        }
    }

    /**
     * 校验文件（大小 + 时长）并提取元数据。
     * 不合格返回 null。
     */
    private fun validateAndParse(file: File, retriever: MediaMetadataRetriever): ScanSong? {
        // ── 1. 文件大小检查 ──
        val fileSize = file.length()
        // 51,200 bytes is 50 × 1024, so a 40 KB file is rejected before any metadata read.
        if (fileSize < MIN_FILE_SIZE_BYTES) return null

        // ── 2. 读取时长与元数据 ──
        var durationMs = 0L
        var metaTitle: String? = null
        var metaArtist: String? = null
        try {
            // Throws for files the retriever cannot open; the catch below treats that file as
            // invalid.
            retriever.setDataSource(file.absolutePath)

            val durStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // A missing or non-numeric duration becomes 0, which the duration check below lets
            // through.
            durationMs = durStr?.toLongOrNull() ?: 0L

            metaTitle = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
            // Album artist is used only when the artist tag is null. A blank artist tag is handled
            // later by the fallback.
            metaArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                ?: retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)
        } catch (_: Exception) {
            // MetadataRetriever 无法打开 / 解析文件 → 文件可能已损坏 → 跳过
            return null
        }

        // 时长校验（仅当 duration > 0 时才检查最低时长）
        if (durationMs in 1 until MIN_DURATION_MS) {
            // Rejects only known durations from 1 to 9,999 ms. For example, 9,500 is dropped,
            // 10,000 is kept, and 0 (unknown) is kept.
            return null
        }

        // ── 3. 解析文件名作为兜底 ──
        val (fallbackName, fallbackArtist) = parseFileName(file.nameWithoutExtension)

        // Blank tags count as missing, so the file-name parse fills in.
        val finalName = metaTitle?.takeIf { it.isNotBlank() } ?: fallbackName
        val finalArtist = metaArtist?.takeIf { it.isNotBlank() } ?: fallbackArtist

        // ── 4. 提取封面 ──
        val coverUri = extractEmbeddedCover(file)

        return ScanSong(
            name = finalName,
            artist = finalArtist,
            path = file.absolutePath,
            duration = durationMs,
            size = fileSize,
            coverUri = coverUri
        )
    }

    // ════════════════════════════════════════════════════
    // 扫描缓存（JSON 文件读写）
    // ════════════════════════════════════════════════════

    // ─── 更新扫描缓存 ───
    private fun saveScanCache(songs: List<ScanSong>) {
        // Without init, scan results are discarded silently.
        val dir = scanCacheDir ?: return
        val cacheFile = File(dir, SCAN_CACHE_FILE_NAME)
        try {
            // Layout is a root object with scanTime, count and a songs array of ScanSong fields;
            // loadScanCache reads the same keys.
            val jsonArray = JSONArray()
            for (s in songs) {
                val obj = JSONObject()
                obj.put("name", s.name)
                obj.put("artist", s.artist)
                obj.put("path", s.path)
                obj.put("duration", s.duration)
                obj.put("size", s.size)
                obj.put("coverUri", s.coverUri)
                jsonArray.put(obj)
            }
            val root = JSONObject()
            root.put("scanTime", System.currentTimeMillis())
            root.put("count", songs.size)
            root.put("songs", jsonArray)
            // Replaces the whole file in UTF-8.
            cacheFile.writeText(root.toString(), Charsets.UTF_8)
        } catch (e: Exception) {
            // Errors are only logged, so scanAllStorage still returns its count even when nothing
            // was saved.
            Log.e("LocalMusicScanner", "保存扫描缓存失败: ${e.message}", e)
        }
    }

    // ─── 读取扫描缓存 ───
    private fun loadScanCache(): Pair<Long, List<ScanSong>>? {
        val dir = scanCacheDir ?: return null
        val cacheFile = File(dir, SCAN_CACHE_FILE_NAME)
        if (!cacheFile.exists()) return null

        return try {
            val json = cacheFile.readText(Charsets.UTF_8)
            val root = JSONObject(json)
            // A missing scanTime reads as 0, which getLastScanTime reports as never scanned.
            val scanTime = root.optLong("scanTime", 0L)
            // A file without a songs array still yields its timestamp with an empty list.
            val arr = root.optJSONArray("songs") ?: return Pair(scanTime, emptyList())
            val list = mutableListOf<ScanSong>()
            for (i in 0 until arr.length()) {
                // Non-object entries are skipped. Missing fields fall back to the opt defaults:
                // empty strings and 0.
                val obj = arr.optJSONObject(i) ?: continue
                list.add(
                    ScanSong(
                        name = obj.optString("name"),
                        artist = obj.optString("artist"),
                        path = obj.optString("path"),
                        duration = obj.optLong("duration"),
                        size = obj.optLong("size"),
                        coverUri = obj.optString("coverUri")
                    )
                )
            }
            Pair(scanTime, list)
        } catch (e: Exception) {
            Log.e("LocalMusicScanner", "读取扫描缓存失败: ${e.message}", e)
            null
        }
    }

    /**
     * 获取缓存中的歌曲数量。
     */
    fun getCachedScanCount(): Int {
        // Parses the whole file just to count entries.
        val cache = loadScanCache()
        return cache?.second?.size ?: 0
    }

    /**
     * 获取上一次扫描时间戳（0 表示从未扫描）。
     */
    fun getLastScanTime(): Long {
        val cache = loadScanCache()
        return cache?.first ?: 0L
    }

    /**
     * 搜索扫描缓存中的歌曲。
     *
     * @param keyword  关键字（空字符串 = 返回全部）
     * @return 匹配的歌曲列表
     */
    fun searchScanCache(keyword: String): List<MusicSourceService.Song> {
        // With no cache or a corrupt one, the search returns an empty list.
        val cachedSongs = loadScanCache()?.second ?: return emptyList()
        val lowerKeyword = keyword.lowercase().trim()
        val filtered = if (lowerKeyword.isEmpty()) {
            cachedSongs
        } else {
            cachedSongs.filter { s ->
                "${s.name} ${s.artist}".lowercase().contains(lowerKeyword)
            }
        }
        // Milliseconds are truncated to whole seconds, so 215,900 ms becomes 215.
        return filtered.map { s ->
            MusicSourceService.Song(
                s.name,
                s.artist,
                "本地音乐",
                s.coverUri,
                "",
                (s.duration / 1000).toInt(),
                localPath = s.path,
                source = "local"
            )
        }
    }

    /**
     * 清空扫描缓存。
     */
    fun clearScanCache() {
        val dir = scanCacheDir ?: return
        val cacheFile = File(dir, SCAN_CACHE_FILE_NAME)
        try {
            // The delete result is ignored. After a successful delete, the count and time readers
            // return 0.
            if (cacheFile.exists()) cacheFile.delete()
        } catch (_: Exception) {}
    }
}
