/*
 * Wraps a remote music source as a singleton. Suspend entry points (search, getPlayUrl, getLyric,
 * getHotSearch, getLeaderboards, getBoardDetail) switch to Dispatchers.IO and delegate to loader
 * functions. Internal helpers turn raw JSON arrays and LRC text into the Song, LyricInfo and board
 * data classes. Resolved play URLs live in the shared playUrlCache, keyed by hash plus quality
 * value, and getCachedPlayUrl reads that map without any network call. applyKuwoHeaders configures
 * a connection's timeouts, method and headers before it is opened.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object KwMusicSource {

    private const val REFERER_KUWO = "https://www.kuwo.cn/"
    private const val REFERER_M_KUWO = "https://m.kuwo.cn/newh5/singles/songinfoandlrc"
    private const val UA_MOBILE = "Mozilla/5.0 (Linux; Android 12; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    const val SOURCE_CODE = "kw"
    const val SOURCE_NAME = "ikun音源"

    data class Song(
        val name: String,
        val artist: String,
        val album: String,
        val coverUrl: String,
        val hash: String,
        val duration: Int,
        val hqHash: String = "",
        val sqHash: String = "",
        val id: String = "",
        val localPath: String = "",
        val source: String = SOURCE_CODE,
        val qualityTags: List<String> = emptyList(),
        val formats: Map<String, String> = emptyMap()
    )

    data class SearchResult(
        val list: List<Song>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
        val isEnd: Boolean
    )

    data class LyricInfo(
        val lyric: List<KgLyricLoader.LyricLine>,
        val tlyric: List<KgLyricLoader.LyricLine> = emptyList(),
        val rlyric: List<KgLyricLoader.LyricLine> = emptyList()
    )

    data class BoardInfo(
        val id: String,
        val title: String,
        val description: String,
        val coverImg: String
    )

    data class BoardCategory(
        val title: String,
        val boards: List<BoardInfo>
    )

    data class BoardDetail(
        val info: BoardInfo,
        val songs: List<Song>
    )

    /**
     * Each value string becomes the suffix of the play-URL cache key, so two qualities of one song
     * are cached separately.
     */
    enum class Quality(val value: String) {
        LOW("128kmp3"),
        STANDARD("192kmp3"),
        HIGH("320kmp3"),
        SUPER("flac")
    }

    /**
     * 搜索歌曲
     */
    suspend fun search(keyword: String, page: Int = 1, pageSize: Int = 30): SearchResult {
        // A blank keyword returns an empty final page at once, echoing page and pageSize, without
        // touching the network.
        if (keyword.isBlank()) return SearchResult(emptyList(), 0, page, pageSize, true)
        return withContext(Dispatchers.IO) {
            loadSearch(keyword, page, pageSize)
        }
    }

    /**
     * A null array gives an empty list. Rows that filterSearchItem rejects are skipped, so the
     * result can be shorter than the input. getJSONObject throws if an element is not an object.
     */
    internal fun handleSearchResult(lists: JSONArray?): List<Song> {
        val songs = mutableListOf<Song>()
        if (lists == null) return songs
        for (i in 0 until lists.length()) {
            val item = lists.getJSONObject(i)
            val song = filterSearchItem(item)
            if (song != null) songs.add(song)
        }
        return songs
    }

    private fun filterSearchItem(rawData: JSONObject): Song? {
        val musicrid = rawData.optString("MUSICRID", "")
        val songName = rawData.optString("SONGNAME", "")

        // Rows without an id or a title are dropped, since neither the song's hash nor its name
        // could be filled.
        if (musicrid.isEmpty() || songName.isEmpty()) return null

        // For example, "MUSIC_12345" becomes "12345", which serves as both hash and id.
        val songId = musicrid.replace("MUSIC_", "")

        val singer = rawData.optString("ARTIST", "")
        val albumName = rawData.optString("ALBUM", "")

        val shortImgUrl = rawData.optString("WEB_ALBUM_PIC_SHORT", "")
        val img = artworkShort2Long(shortImgUrl)

        val duration = rawData.optInt("DURATION", 0)

        val formats = mutableMapOf<String, String>()
        val formatsJA = rawData.optJSONArray("FORMATS")
        formatsJA?.let {
            for (j in 0 until it.length()) {
                // The map stores each format name as both key and value, so it acts as a set of
                // available formats.
                val key = it.optString(j)
                formats[key] = key
            }
        }

        // Tags are added in order lossless, HQ, standard. For example, formats ["flac", "320k"]
        // give ["无损", "HQ", "标准"], and an empty format list gives only ["标准"].
        val qualityTags = mutableListOf<String>()
        if (formats.containsKey("flac") || formats.containsKey("ape")) {
            qualityTags.add("无损")
        }
        if (formats.containsKey("320k")) {
            qualityTags.add("HQ")
        }
        qualityTags.add("标准")

        return Song(
            name = songName,
            artist = singer,
            album = albumName,
            coverUrl = img ?: "",
            hash = songId,
            duration = duration,
            id = songId,
            source = SOURCE_CODE,
            qualityTags = qualityTags,
            formats = formats
        )
    }

    /**
     * Keeps everything from the first '/' onward and appends it to a fixed large-size cover
     * prefix. For example, "120/s3s/a.jpg" keeps "/s3s/a.jpg". A blank value or one with no slash
     * yields null, which the caller turns into "".
     */
    private fun artworkShort2Long(shortUrl: String): String? {
        if (shortUrl.isBlank()) return null
        val idx = shortUrl.indexOf('/')
        if (idx == -1) return null
        val path = shortUrl.substring(idx)
        return "https://img4.kuwo.cn/star/albumcover/1080$path"
    }

    /**
     * 获取歌曲播放链接
     */
    suspend fun getPlayUrl(
        id: String = "",
        hash: String,
        hqHash: String = "",
        sqHash: String = "",
        quality: Quality = Quality.STANDARD
    ): String? {
        // For example, hash "123" with HIGH gives key "123-320kmp3". A hit returns on the caller's
        // thread without switching dispatchers.
        val cacheKey = "$hash-${quality.value}"
        playUrlCache[cacheKey]?.let { return it }
        return withContext(Dispatchers.IO) {
            fetchKwPlayUrl(id, hash, quality, cacheKey)
        }
    }

    /**
     * ConcurrentHashMap lets concurrent coroutines read and write without extra locking. Entries
     * persist for the process lifetime unless clearPlayUrlCache is called.
     */
    internal val playUrlCache = ConcurrentHashMap<String, String>()

    fun getCachedPlayUrl(
        id: String,
        hash: String,
        quality: Quality = Quality.STANDARD
    ): String? {
        return playUrlCache["$hash-${quality.value}"]
    }

    /**
     * Returns nothing; its only lasting effect is whatever getPlayUrl leaves in the cache.
     */
    suspend fun prefetchPlayUrl(
        id: String,
        hash: String,
        quality: Quality = Quality.STANDARD
    ) {
        getPlayUrl(id, hash, quality = quality)
    }

    fun clearPlayUrlCache() {
        playUrlCache.clear()
    }

    /**
     * 获取歌词
     */
    suspend fun getLyric(name: String, hash: String, interval: String): LyricInfo? {
        return withContext(Dispatchers.IO) {
            fetchKwLyric(hash)
        }
    }

    /**
     * Returns null when the status is not 200, when data or lrclist is missing, or on any parse
     * exception.
     */
    internal fun parseJsonLyric(response: String): LyricInfo? {
        try {
            val json = JSONObject(response)
            val status = json.optInt("status", -1)
            if (status != 200) return null

            val data = json.optJSONObject("data") ?: return null
            val lrclist = data.optJSONArray("lrclist") ?: return null

            val lyricLines = mutableListOf<KgLyricLoader.LyricLine>()
            for (i in 0 until lrclist.length()) {
                val item = lrclist.optJSONObject(i) ?: continue
                // Times arrive as seconds and are truncated to milliseconds. For example, 12.345
                // becomes 12345.
                val time = item.optDouble("time", 0.0)
                val lineLyric = item.optString("lineLyric", "").trim()
                if (lineLyric.isNotEmpty()) {
                    lyricLines.add(
                        KgLyricLoader.LyricLine(
                            time = (time * 1000).toLong(),
                            text = lineLyric
                        )
                    )
                }
            }

            // Sorting first keeps the computed gaps non-negative. Each line's duration is the next
            // line's start minus its own. The last line has no successor and keeps LyricLine's
            // default duration.
            lyricLines.sortBy { it.time }
            for (i in lyricLines.indices) {
                if (i < lyricLines.size - 1) {
                    val duration = lyricLines[i + 1].time - lyricLines[i].time
                    lyricLines[i] = lyricLines[i].copy(duration = duration)
                }
            }

            return LyricInfo(lyric = lyricLines)
        } catch (e: Exception) {
            return null
        }
    }

    internal fun parseLrcText(lrc: String): LyricInfo {
        val lyricLines = mutableListOf<KgLyricLoader.LyricLine>()
        // The minute and second fields take one or two digits, and the fraction takes up to three.
        // Because find is used, the tag may appear anywhere in the line, but only the first tag
        // per line counts.
        val timePattern = Regex("""\[(\d{1,2}):(\d{1,2})(?:\.(\d{1,3}))?\](.*)""")

        lrc.lines().forEach { line ->
            val trimmed = line.trim()
            val match = timePattern.find(trimmed)
            if (match != null) {
                val minutes = match.groupValues[1].toIntOrNull() ?: 0
                val seconds = match.groupValues[2].toIntOrNull() ?: 0
                val msStr = match.groupValues[3]
                // The fraction is right-padded to milliseconds. For example, ".5" gives 500 and
                // ".45" gives 450.
                val ms = if (msStr.isNotEmpty()) msStr.padEnd(3, '0').toIntOrNull() ?: 0 else 0
                // For example, "[01:02.5]Hi" gives (60 + 2) * 1000 + 500 = 62500.
                val time = (minutes * 60L + seconds) * 1000L + ms
                val text = match.groupValues[4].trim()

                // Tag-only lines, such as metadata or blank timed lines, are discarded.
                if (text.isNotEmpty()) {
                    lyricLines.add(KgLyricLoader.LyricLine(time, text))
                }
            }
        }

        lyricLines.sortBy { it.time }
        for (i in lyricLines.indices) {
            if (i < lyricLines.size - 1) {
                val duration = lyricLines[i + 1].time - lyricLines[i].time
                lyricLines[i] = lyricLines[i].copy(duration = duration)
            }
        }

        return LyricInfo(lyric = lyricLines)
    }

    /**
     * 获取热搜
     */
    suspend fun getHotSearch(): List<String> {
        return withContext(Dispatchers.IO) {
            fetchHotSearch()
        }
    }

    /**
     * 获取排行榜列表
     */
    suspend fun getLeaderboards(): List<BoardCategory> {
        return withContext(Dispatchers.IO) {
            fetchLeaderboards()
        }
    }

    /**
     * 获取排行榜详情
     */
    suspend fun getBoardDetail(rankId: String): BoardDetail? {
        return withContext(Dispatchers.IO) {
            fetchBoardDetail(rankId)
        }
    }

    /**
     * Must run before the connection connects, because HttpURLConnection rejects request
     * properties set after that point. Both timeouts are 8 seconds. Callers can pass
     * REFERER_M_KUWO instead of the default referer.
     */
    internal fun applyKuwoHeaders(conn: HttpURLConnection, referer: String = REFERER_KUWO, withSecret: Boolean = false) {
        conn.connectTimeout = 8000
        conn.readTimeout = 8000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", UA_MOBILE)
        conn.setRequestProperty("Referer", referer)
        conn.setRequestProperty("Accept", "application/json, text/plain, */*")
        conn.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
        conn.setRequestProperty("Cookie", "")
        // The two extra headers are sent only when the caller asks for them.
        if (withSecret) {
            conn.setRequestProperty("Secret", "")
            conn.setRequestProperty("Cross", "")
        }
    }
}
