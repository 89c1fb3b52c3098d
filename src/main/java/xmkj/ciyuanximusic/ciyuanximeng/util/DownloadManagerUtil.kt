/*
 * Manages music downloads as one shared object. It keeps a list of DownloadTask values in a
 * StateFlow, runs one coroutine per task in an IO scope and persists both the settings and the
 * task list in SharedPreferences. init must run first, because every setter writes through the
 * prefs it opens and the saved tasks are loaded there. enqueueDownload adds a task, saves the list
 * and launches a DownloadJob. Pause, resume, retry, cancel and delete then act on the job map and
 * the task list by task id. Internal helpers fetch lyrics and cover bytes, embed tags into audio
 * files and copy finished files into an optional user-chosen document tree.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.documentfile.provider.DocumentFile
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import okhttp3.OkHttpClient
import okhttp3.Request
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.images.ArtworkFactory
import org.jaudiotagger.tag.id3.valuepair.ImageFormats
import org.json.JSONArray
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

object DownloadManagerUtil {

    /**
     * This is the single source of truth for all tasks. Each change replaces the whole list with a
     * new one, so collectors of tasks receive every update as a fresh value.
     */
    private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    val tasks: StateFlow<List<DownloadTask>> = _tasks.asStateFlow()

    /**
     * SupervisorJob keeps a failed or cancelled download from cancelling the scope and the other
     * running downloads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Maps a task id to its running coroutine. startDownload replaces the entry, and pause, cancel
     * and delete remove it.
     */
    private val downloadJobs = mutableMapOf<String, Job>()

    /**
     * Defaults for new tasks, held as Compose state so settings screens recompose. enqueueDownload
     * copies each flag into the DownloadTask, so changing a flag later does not affect tasks
     * already queued.
     */
    var includeLyric by mutableStateOf(true)
        private set
    var includeCover by mutableStateOf(true)
        private set
    var includeArtist by mutableStateOf(true)
        private set

    /**
     * Assigned only in init; calling a setter or a custom-directory method before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Tree URI of the user-picked folder; null or empty means isCustomDirEnabled is false and
     * getCustomDirUri returns null.
     */
    private var customDirUriString: String? = null

    /**
     * customDirUriString is not Compose state, so this counter is bumped on every set or reset to
     * make composables that read it refresh the directory display.
     */
    var customDirVersion by mutableStateOf(0)
        private set

    /**
     * A missing key falls back to true for each flag and to no custom folder; the saved task list
     * is loaded last.
     */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        includeLyric = prefs.getBoolean(KEY_INCLUDE_LYRIC, true)
        includeCover = prefs.getBoolean(KEY_INCLUDE_COVER, true)
        includeArtist = prefs.getBoolean(KEY_INCLUDE_ARTIST, true)
        customDirUriString = prefs.getString(KEY_CUSTOM_DIR_URI, null)
        loadTasks(context)
    }

    /**
     * The in-memory state changes at once, while apply writes the preference asynchronously.
     */
    fun setIncludeLyric(context: Context, value: Boolean) {
        includeLyric = value
        prefs.edit().putBoolean(KEY_INCLUDE_LYRIC, value).apply()
    }

    fun setIncludeCover(context: Context, value: Boolean) {
        includeCover = value
        prefs.edit().putBoolean(KEY_INCLUDE_COVER, value).apply()
    }

    fun setIncludeArtist(context: Context, value: Boolean) {
        includeArtist = value
        prefs.edit().putBoolean(KEY_INCLUDE_ARTIST, value).apply()
    }

    /**
     * The subfolder lives in the app-specific external music directory and is created on first
     * use; the result of mkdirs is not checked.
     */
    fun getDownloadDir(context: Context): File {
        val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "次元惜")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    fun isCustomDirEnabled(): Boolean = !customDirUriString.isNullOrEmpty()

    fun getCustomDirUri(): Uri? = customDirUriString?.let { Uri.parse(it) }

    /**
     * A persistable grant keeps access to the tree across restarts. A SecurityException is
     * swallowed, and the URI is still stored and the version bumped.
     */
    fun setCustomDownloadDir(context: Context, treeUri: Uri) {
        val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        try {
            context.contentResolver.takePersistableUriPermission(treeUri, flags)
        } catch (_: SecurityException) { }
        customDirUriString = treeUri.toString()
        prefs.edit().putString(KEY_CUSTOM_DIR_URI, treeUri.toString()).apply()
        customDirVersion++
    }

    /**
     * The grant is released only if a folder is set; the stored URI is cleared in every case.
     */
    fun resetCustomDownloadDir(context: Context) {
        getCustomDirUri()?.let { uri ->
            val flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            try {
                context.contentResolver.releasePersistableUriPermission(uri, flags)
            } catch (_: SecurityException) { }
        }
        customDirUriString = null
        prefs.edit().remove(KEY_CUSTOM_DIR_URI).apply()
        customDirVersion++
    }

    /**
     * A custom folder shows its display name with a suffix, falling back to the URI's last path
     * segment and then to a generic label. A default path such as <externalFiles>/Music/次元惜 is
     * shown as 应用私有目录/Music/次元惜.
     */
    fun getDownloadDirDisplayPath(context: Context): String {
        val uri = getCustomDirUri()
        if (uri != null) {
            val docFile = DocumentFile.fromTreeUri(context, uri)
            val name = docFile?.name
            return if (!name.isNullOrEmpty()) "$name (自定义目录)" else uri.lastPathSegment ?: "自定义目录"
        }
        val dir = getDownloadDir(context)
        return dir.absolutePath
            .replace(context.getExternalFilesDir(null)?.absolutePath ?: "", "应用私有目录")
    }

    /**
     * Returns the URI of the written document, or null when no folder is set. Each failure path
     * logs through ApiLogger and returns null instead of throwing.
     */
    internal suspend fun copyToCustomDir(context: Context, srcFile: File, fileName: String): Uri? {
        val treeUri = getCustomDirUri() ?: return null
        return withContext(Dispatchers.IO) {
            try {
                val docTree = DocumentFile.fromTreeUri(context, treeUri) ?: run {
                    ApiLogger.log("导出文件", fileName, false, "无法访问自定义目录")
                    return@withContext null
                }
                val mime = guessMimeType(fileName)
                // A file with the same name is reused and overwritten, so exporting again does not
                // create a second document; a directory with that name is not reused.
                var existing = docTree.findFile(fileName)
                val destFile: DocumentFile = if (existing != null && existing.isFile) {
                    existing
                } else {
                    docTree.createFile(mime, fileName) ?: run {
                        ApiLogger.log("导出文件", fileName, false, "创建文件失败")
                        return@withContext null
                    }
                }
                // Mode "wt" truncates before writing, so a shorter new file leaves no tail of the
                // old content. The elvis branch handles openOutputStream returning null.
                context.contentResolver.openOutputStream(destFile.uri, "wt")?.use { os ->
                    srcFile.inputStream().use { input -> input.copyTo(os) }
                } ?: run {
                    ApiLogger.log("导出文件", fileName, false, "无法打开输出流")
                    return@withContext null
                }
                ApiLogger.log("导出文件", fileName, true, "已导出到自定义目录")
                destFile.uri
            } catch (e: Exception) {
                ApiLogger.log("导出文件", fileName, false, "导出失败：${e.javaClass.simpleName}: ${e.message}")
                null
            }
        }
    }

    suspend fun copyFileToCustomDir(context: Context, srcFile: File, fileName: String): Uri? {
        return copyToCustomDir(context, srcFile, fileName)
    }

    /**
     * The extension is lowercased, so "Song.FLAC" gives audio/flac. A name without a dot yields an
     * empty extension and falls to application/octet-stream.
     */
    internal fun guessMimeType(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "mp3" -> "audio/mpeg"
            "flac" -> "audio/flac"
            "wav" -> "audio/wav"
            "ogg" -> "audio/ogg"
            "m4a" -> "audio/mp4"
            "aac" -> "audio/aac"
            else -> "application/octet-stream"
        }
    }

    /**
     * deleteFileByPath uses this check to choose between DocumentsContract and java.io.File
     * deletion.
     */
    fun isContentUri(path: String?): Boolean = path != null && path.startsWith("content://")

    /**
     * Null or empty paths are ignored and document deletion errors are swallowed, so removal is
     * best effort.
     */
    private fun deleteFileByPath(context: Context, path: String?) {
        if (path.isNullOrEmpty()) return
        if (isContentUri(path)) {
            try {
                val uri = Uri.parse(path)
                DocumentsContract.deleteDocument(context.contentResolver, uri)
            } catch (_: Exception) { }
        } else {
            File(path).takeIf { it.exists() }?.delete()
        }
    }

    /**
     * Returns false without creating anything when the URL is empty or a task with the same id
     * already exists.
     */
    fun enqueueDownload(
        context: Context,
        track: MusicPlayer.TrackInfo,
        url: String,
        quality: Quality
    ): Boolean {
        if (url.isEmpty()) {
            ApiLogger.log("下载", track.name, false, "下载链接为空")
            return false
        }
        // A track with id 123 at HIGH quality gives "123_HIGH", so one track can hold one task per
        // quality. The duplicate check matches any status, so a completed or failed task blocks a
        // new enqueue until it is removed.
        val taskId = "${track.id}_${quality.name}"
        // Prevent duplicate tasks
        if (_tasks.value.any { it.id == taskId }) return false

        // totalBytes of -1 marks the size as unknown when the task is created.
        val task = DownloadTask(
            id = taskId,
            trackId = track.id,
            trackName = track.name,
            trackArtist = track.artist,
            trackCoverUrl = track.coverUrl,
            quality = quality,
            url = url,
            status = DownloadStatus.PENDING,
            progress = 0,
            downloadedBytes = 0L,
            totalBytes = -1L,
            includeLyric = includeLyric,
            includeCover = includeCover,
            includeArtist = includeArtist,
            createdAt = System.currentTimeMillis(),
            source = track.source,
            hash = track.hash,
            duration = track.duration
        )
        // The task is added and saved before the job starts, because updateTask changes only ids
        // already in the list; without this, the job's status and progress updates would be
        // dropped.
        _tasks.value = _tasks.value + task
        saveTasks(context)
        startDownload(context, task)
        ApiLogger.log("下载", track.name, true, "已创建下载任务 - ${quality.label}")
        return true
    }

    /**
     * Cancelling any earlier job first keeps at most one coroutine per task id. The job receives
     * the task object passed in, not the entry that updateTask changes.
     */
    private fun startDownload(context: Context, task: DownloadTask) {
        downloadJobs[task.id]?.cancel()
        updateTask(task.id) { it.copy(status = DownloadStatus.DOWNLOADING) }
        val job = scope.launch { DownloadJob(task, context)() }
        downloadJobs[task.id] = job
    }

    /**
     * Returns the lyric text, or null on empty input, an empty result or any exception. An
     * unrecognised source tag falls back to KG.
     */
    internal suspend fun fetchLyricText(task: DownloadTask): String? {
        return try {
            val sourceType = MusicSourceService.SourceType.entries.find { it.tag == task.source } ?: MusicSourceService.SourceType.KG
            val extMap = parseIdToExtMap(task.trackId)
            // Blank values fall through via ifBlank. For a TX task whose trackId is
            // {"songmid":"abc"}, songmid is "abc"; a plain non-JSON trackId gives an empty map, so
            // hash is used.
            val songmid = when (sourceType) {
                MusicSourceService.SourceType.MG -> extMap["copyrightId"]?.ifBlank { null }
                    ?: extMap["songId"]?.ifBlank { null }
                    ?: task.hash
                MusicSourceService.SourceType.TX -> extMap["songmid"]?.ifBlank { null }
                    ?: task.hash
                else -> task.hash
            }
            // Every branch ends in a non-null value, so this catches only an empty chosen value.
            if (songmid.isEmpty()) {
                ApiLogger.log("下载歌词", task.trackName, false, "songmid 为空 (source=${task.source}, hash=${task.hash}, trackId=${task.trackId})")
                return null
            }
            ApiLogger.log("下载歌词", task.trackName, true, "开始获取歌词 source=${sourceType.code} songmid=${songmid}")
            val result = LxSdkLyric.getLyric(sourceType.code, songmid, extMap, task.trackName, task.duration)
            if (result != null && result.lyric.isNotBlank()) {
                ApiLogger.log("下载歌词", task.trackName, true, "获取歌词成功 len=${result.lyric.length}")
                result.lyric
            } else {
                ApiLogger.log("下载歌词", task.trackName, false, "获取歌词为空")
                null
            }
        } catch (e: Exception) {
            ApiLogger.log("下载歌词", task.trackName, false, "获取歌词异常: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * Only ids starting with "{" are parsed, and invalid JSON yields an empty map. optString turns
     * non-string values into their text form, so {"songId":42} maps to "42".
     */
    private fun parseIdToExtMap(id: String): Map<String, String> {
        if (id.isBlank() || !id.startsWith("{")) return emptyMap()
        return try {
            val json = JSONObject(id)
            val map = mutableMapOf<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                map[key] = json.optString(key)
            }
            map
        } catch (_: Exception) {
            emptyMap()
        }
    }

    /**
     * A new client with 15-second connect and read timeouts is built on each call. The response is
     * closed on every exit path, and any exception yields null.
     */
    internal suspend fun fetchCoverBytes(coverUrl: String, trackName: String): ByteArray? {
        if (coverUrl.isEmpty()) {
            ApiLogger.log("下载封面", trackName, false, "coverUrl 为空")
            return null
        }
        return try {
            val client = okhttp3.OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()
            val request = okhttp3.Request.Builder().url(coverUrl).build()
            val call = withContext(Dispatchers.IO) {
                executeCoverRequest(client, request)
            }
            if (!call.isSuccessful) {
                ApiLogger.log("下载封面", trackName, false, "HTTP ${call.code} url=$coverUrl")
                call.close()
                return null
            }
            val body = call.body
            if (body == null) {
                ApiLogger.log("下载封面", trackName, false, "response.body 为空")
                call.close()
                return null
            }
            // The finally block closes the response even when reading the body throws.
            val bytes = try {
                withContext(Dispatchers.IO) { readBodyBytes(body) }
            } finally {
                call.close()
            }
            if (bytes.isEmpty()) {
                ApiLogger.log("下载封面", trackName, false, "下载字节数为 0")
                return null
            }
            ApiLogger.log("下载封面", trackName, true, "下载封面成功 size=${bytes.size} bytes")
            bytes
        } catch (e: Exception) {
            ApiLogger.log("下载封面", trackName, false, "下载封面异常: ${e.javaClass.simpleName}: ${e.message}")
            null
        }
    }

    /**
     * Null arguments leave the matching tag fields untouched. Every exception is swallowed, so a
     * tagging failure leaves the file as it was downloaded and the caller goes on.
     */
    internal suspend fun embedMetadataToAudioFile(
        file: File,
        title: String?,
        artist: String?,
        album: String?,
        lyricText: String?,
        coverBytes: ByteArray?
    ) {
        withContext(Dispatchers.IO) {
            try {
                val audioFile = AudioFileIO.read(file)
                // This gets the file's tag, converting it to the default tag type or creating one
                // when none exists.
                val tag = audioFile.tagAndConvertOrCreateAndSetDefault
                if (title != null) tag.setField(FieldKey.TITLE, title)
                if (artist != null) tag.setField(FieldKey.ARTIST, artist)
                if (album != null) tag.setField(FieldKey.ALBUM, album)
                if (lyricText != null) tag.setField(FieldKey.LYRICS, lyricText)
                if (coverBytes != null && coverBytes.isNotEmpty()) {
                    val artwork = ArtworkFactory.getNew()
                    artwork.binaryData = coverBytes
                    // The image MIME type is taken from the leading bytes of the cover data, not
                    // from its URL.
                    artwork.mimeType = ImageFormats.getMimeTypeForBinarySignature(coverBytes)
                    tag.setField(artwork)
                }
                AudioFileIO.write(audioFile)
            } catch (_: Exception) {
            }
        }
    }

    /**
     * The job is cancelled and forgotten before the status becomes PAUSED; an unknown id changes
     * nothing.
     */
    fun pauseDownload(taskId: String) {
        downloadJobs[taskId]?.cancel()
        downloadJobs.remove(taskId)
        updateTask(taskId) { it.copy(status = DownloadStatus.PAUSED) }
    }

    /**
     * Only PAUSED or FAILED tasks restart, and unknown ids are ignored. The stored task, with its
     * recorded byte counts, is handed to startDownload.
     */
    fun resumeDownload(context: Context, taskId: String) {
        val task = _tasks.value.find { it.id == taskId } ?: return
        if (task.status != DownloadStatus.PAUSED && task.status != DownloadStatus.FAILED) return
        startDownload(context, task)
    }

    /**
     * The task leaves the list, but files already written stay on disk.
     */
    fun cancelDownload(context: Context, taskId: String) {
        downloadJobs[taskId]?.cancel()
        downloadJobs.remove(taskId)
        _tasks.value = _tasks.value.filter { it.id != taskId }
        saveTasks(context)
    }

    /**
     * Any job with this id is cancelled even if the task is missing. The audio path may be a
     * document URI or a file, while the lyric and cover paths are treated only as local files.
     */
    fun deleteDownload(context: Context, taskId: String) {
        downloadJobs[taskId]?.cancel()
        downloadJobs.remove(taskId)
        val task = _tasks.value.find { it.id == taskId } ?: return
        deleteFileByPath(context, task.filePath)
        task.lyricPath?.let { path ->
            File(path).takeIf { it.exists() }?.delete()
        }
        task.coverPath?.let { path ->
            File(path).takeIf { it.exists() }?.delete()
        }
        _tasks.value = _tasks.value.filter { it.id != taskId }
        saveTasks(context)
    }

    /**
     * Only FAILED tasks are retried. The job receives a copy with PENDING status and no error,
     * while the list entry is set to DOWNLOADING by startDownload.
     */
    fun retryDownload(context: Context, taskId: String) {
        val task = _tasks.value.find { it.id == taskId } ?: return
        if (task.status != DownloadStatus.FAILED) return
        startDownload(context, task.copy(status = DownloadStatus.PENDING, error = null))
    }

    /**
     * Builds the id the same way as enqueueDownload, so only a COMPLETED task at this exact
     * quality counts.
     */
    fun isTrackDownloaded(track: MusicPlayer.TrackInfo, quality: Quality): Boolean {
        val taskId = "${track.id}_${quality.name}"
        return _tasks.value.any { it.id == taskId && it.status == DownloadStatus.COMPLETED }
    }

    /**
     * Null when the task is missing or no path has been recorded yet; a non-null value may be a
     * content URI or a file path.
     */
    fun getDownloadedFilePath(taskId: String): String? {
        return _tasks.value.find { it.id == taskId }?.filePath
    }

    /**
     * Removes the tasks only from the list; their files stay on disk.
     */
    fun clearCompletedTasks(context: Context) {
        _tasks.value = _tasks.value.filter { it.status != DownloadStatus.COMPLETED }
        saveTasks(context)
    }

    /**
     * MutableStateFlow.update retries its compare-and-set, so concurrent updates from several
     * download coroutines do not overwrite each other. Because transform may run more than once,
     * it should be free of side effects.
     */
    internal fun updateTask(taskId: String, transform: (DownloadTask) -> DownloadTask) {
        _tasks.update { list ->
            list.map { task ->
                if (task.id == taskId) transform(task) else task
            }
        }
    }

    /**
     * Characters invalid in file names become underscores, so "AC/DC: Live?" turns into "AC_DC_
     * Live_". A name that is blank after trimming becomes 未知.
     */
    internal fun sanitizeFileName(name: String): String {
        return name.replace(Regex("""[\\/:*?"<>|]"""), "_").trim().ifEmpty { "未知" }
    }

    /**
     * The whole list is written as one JSON string. Null strings are stored as "" and read back as
     * null by loadTasks, and speedBps is not written, so it returns as 0. Serialisation errors are
     * ignored.
     */
    internal fun saveTasks(context: Context) {
        try {
            val jsonArray = JSONArray()
            _tasks.value.forEach { task ->
                val item = JSONObject().apply {
                    put("id", task.id)
                    put("trackId", task.trackId)
                    put("trackName", task.trackName)
                    put("trackArtist", task.trackArtist)
                    put("trackCoverUrl", task.trackCoverUrl)
                    put("quality", task.quality.name)
                    put("url", task.url)
                    put("status", task.status.name)
                    put("progress", task.progress)
                    put("downloadedBytes", task.downloadedBytes)
                    put("totalBytes", task.totalBytes)
                    put("includeLyric", task.includeLyric)
                    put("includeCover", task.includeCover)
                    put("includeArtist", task.includeArtist)
                    put("createdAt", task.createdAt)
                    put("source", task.source)
                    put("hash", task.hash)
                    put("duration", task.duration)
                    put("error", task.error ?: "")
                    put("filePath", task.filePath ?: "")
                    put("lyricPath", task.lyricPath ?: "")
                    put("coverPath", task.coverPath ?: "")
                }
                jsonArray.put(item)
            }
            context.getSharedPreferences(PREFS_TASKS, Context.MODE_PRIVATE)
                .edit().putString(KEY_TASKS, jsonArray.toString()).apply()
        } catch (_: Exception) { }
    }

    /**
     * If nothing is saved, the list stays empty. Any parse error abandons the whole load and
     * leaves the list unchanged.
     */
    private fun loadTasks(context: Context) {
        try {
            val jsonStr = context.getSharedPreferences(PREFS_TASKS, Context.MODE_PRIVATE)
                .getString(KEY_TASKS, null) ?: return
            val jsonArray = JSONArray(jsonStr)
            val list = mutableListOf<DownloadTask>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // An unknown quality name makes valueOf throw into the outer catch, while an
                // unknown status falls back to PENDING. PENDING and DOWNLOADING become PAUSED
                // because no job exists after a restart, and resumeDownload accepts PAUSED.
                list.add(DownloadTask(
                    id = obj.getString("id"),
                    trackId = obj.optString("trackId", ""),
                    trackName = obj.optString("trackName", ""),
                    trackArtist = obj.optString("trackArtist", ""),
                    trackCoverUrl = obj.optString("trackCoverUrl", ""),
                    quality = Quality.valueOf(obj.optString("quality", "STANDARD")),
                    url = obj.optString("url", ""),
                    status = (try { DownloadStatus.valueOf(obj.optString("status", "PENDING")) } catch (_: Throwable) { DownloadStatus.PENDING })
                        .let { if (it == DownloadStatus.DOWNLOADING || it == DownloadStatus.PENDING) DownloadStatus.PAUSED else it },
                    progress = obj.optInt("progress", 0),
                    downloadedBytes = obj.optLong("downloadedBytes", 0L),
                    totalBytes = obj.optLong("totalBytes", -1L),
                    includeLyric = obj.optBoolean("includeLyric", true),
                    includeCover = obj.optBoolean("includeCover", true),
                    includeArtist = obj.optBoolean("includeArtist", true),
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    source = obj.optString("source", ""),
                    hash = obj.optString("hash", ""),
                    duration = obj.optInt("duration", 0),
                    error = obj.optString("error", "").takeIf { it.isNotEmpty() },
                    filePath = obj.optString("filePath", "").takeIf { it.isNotEmpty() },
                    lyricPath = obj.optString("lyricPath", "").takeIf { it.isNotEmpty() },
                    coverPath = obj.optString("coverPath", "").takeIf { it.isNotEmpty() }
                ))
            }
            // The list is replaced only after every entry has parsed, so a partial load never
            // reaches collectors.
            _tasks.value = list
        } catch (_: Exception) { }
    }

    /**
     * The settings and the task list are kept in two separate preference files.
     */
    private const val PREFS_NAME = "download_settings"
    private const val PREFS_TASKS = "download_tasks"
    private const val KEY_INCLUDE_LYRIC = "include_lyric"
    private const val KEY_INCLUDE_COVER = "include_cover"
    private const val KEY_INCLUDE_ARTIST = "include_artist"
    private const val KEY_CUSTOM_DIR_URI = "custom_dir_uri"
    private const val KEY_TASKS = "tasks"

    /**
     * loadTasks maps PENDING and DOWNLOADING to PAUSED. resumeDownload accepts PAUSED and FAILED,
     * and retryDownload accepts only FAILED.
     */
    enum class DownloadStatus {
        PENDING, DOWNLOADING, PAUSED, COMPLETED, FAILED, CANCELLED
    }

    /**
     * label appears in the enqueue log message, and each quality carries its own filename suffix
     * and audio MIME type.
     */
    enum class Quality(val label: String, val suffix: String, val mimeType: String) {
        LOW("低音质 (128kbps)", "_128.mp3", "audio/mpeg"),
        STANDARD("标准音质 (320kbps)", "_320.mp3", "audio/mpeg"),
        HIGH("高音质 (FLAC)", "_flac.flac", "audio/flac"),
        SUPER("无损音质 (FLAC 24bit)", "_flac24.flac", "audio/flac")
    }

    /**
     * Instances are immutable and are changed through copy inside updateTask. filePath may hold a
     * content URI or a file path, and only speedBps is left out when tasks are saved.
     */
    data class DownloadTask(
        val id: String,
        val trackId: String,
        val trackName: String,
        val trackArtist: String,
        val trackCoverUrl: String,
        val quality: Quality,
        val url: String,
        val status: DownloadStatus,
        val progress: Int,
        val downloadedBytes: Long,
        val totalBytes: Long,
        val includeLyric: Boolean,
        val includeCover: Boolean,
        val includeArtist: Boolean,
        val createdAt: Long,
        val source: String = "",
        val hash: String = "",
        val duration: Int = 0,
        val error: String? = null,
        val filePath: String? = null,
        val lyricPath: String? = null,
        val coverPath: String? = null,
        val speedBps: Long = 0L
    )
}
