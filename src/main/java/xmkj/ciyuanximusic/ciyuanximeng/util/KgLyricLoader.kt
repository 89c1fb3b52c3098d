/*
 * Fetches lyrics for a track from a remote lyrics service in two HTTP steps. A search by title,
 * hash and duration picks the first candidate, then a download by its id and access key returns
 * Base64 content. Both steps run on the IO dispatcher, return null on any failure and log each
 * outcome through ApiLogger. LRC content is read as UTF-8 text and parsed by its timestamps, while
 * KRC content is XORed, inflated and parsed by its offset and duration tags. Results come back as
 * LyricInfo with lines sorted by start time in milliseconds.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Base64
import java.util.zip.Inflater
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object KgLyricLoader {
    // XOR key applied to the KRC payload before inflating
    private val encKey = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)

    /**
     * Carries the first search candidate's id and access key, plus the format string "krc" or
     * "lrc" that downloadLyric receives as fmt.
     */
    private data class LyricSearchResult(val id: String, val accessKey: String, val format: String)

    /**
     * Returns null when the search finds no usable candidate, otherwise the download result. That
     * result is itself null on an HTTP error, empty content or no parsed lines. The interval is
     * turned into milliseconds first, so "3:25" is sent as 205000.
     */
    suspend fun getLyric(name: String, hash: String, interval: String): LyricInfo? {
        val timelength = parseInterval(interval)
        val candidate = searchLyric(name, hash, timelength) ?: return null
        return downloadLyric(candidate.id, candidate.accessKey, candidate.format)
    }

    private suspend fun searchLyric(name: String, hash: String, timelength: Int): LyricSearchResult? = withContext(Dispatchers.IO) {
        try {
            val keyword = URLEncoder.encode(name, "UTF-8")
            val url = "http://lyrics.kugou.com/search?ver=1&man=yes&client=pc&keyword=$keyword&hash=$hash&timelength=$timelength&lrctxt=1"
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("KG-RC", "1")
                setRequestProperty("KG-THash", "expand_search_manager.cpp:852736169:451")
                setRequestProperty("User-Agent", "KuGou2012-9020-ExpandSearchManager")
            }
            if (conn.responseCode != 200) {
                ApiLogger.log("歌词搜索", url, false, "HTTP ${conn.responseCode}")
                return@withContext null
            }
            val resp = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            // Only the first candidate is used; a missing or empty array falls through to the
            // not-found log.
            val candidates = JSONObject(resp).optJSONArray("candidates")
            if (candidates != null && candidates.length() > 0) {
                val c = candidates.getJSONObject(0)
                val id = c.optString("id", "")
                val accessKey = c.optString("accesskey", "")
                val krcType = c.optInt("krctype", 0)
                val contentType = c.optInt("contenttype", 0)
                // KRC is requested only when krctype is 1 and contenttype is not 1. Every other
                // combination asks for LRC, including missing fields that default to 0.
                val format = if (krcType == 1 && contentType != 1) "krc" else "lrc"
                // A candidate that lacks either id or accesskey is treated the same as no result.
                if (id.isNotEmpty() && accessKey.isNotEmpty()) {
                    ApiLogger.log("歌词搜索", url, true, "找到歌词: ${format.uppercase()}格式")
                    return@withContext LyricSearchResult(id, accessKey, format)
                }
            }
            ApiLogger.log("歌词搜索", url, false, "未找到歌词候选")
            null
        } catch (e: Exception) {
            // Exceptions from connecting, reading or JSON parsing are caught here, so callers only
            // ever see null.
            ApiLogger.log("歌词搜索", "", false, "异常: ${e::class.simpleName} - ${e.message}")
            null
        }
    }

    private suspend fun downloadLyric(id: String, accessKey: String, fmt: String): LyricInfo? = withContext(Dispatchers.IO) {
        try {
            val url = "http://lyrics.kugou.com/download?ver=1&client=pc&id=$id&accesskey=$accessKey&fmt=$fmt&charset=utf8"
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 8000
                setRequestProperty("KG-RC", "1")
                setRequestProperty("KG-THash", "expand_search_manager.cpp:852736169:451")
                setRequestProperty("User-Agent", "KuGou2012-9020-ExpandSearchManager")
            }
            if (conn.responseCode != 200) {
                ApiLogger.log("歌词下载", url, false, "HTTP ${conn.responseCode}")
                return@withContext null
            }
            val resp = BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
            val json = JSONObject(resp)
            // The lyric payload is a Base64 string under "content"; if it is missing or empty, the
            // download ends with null.
            val content = json.optString("content", "")
            if (content.isEmpty()) {
                ApiLogger.log("歌词下载", url, false, "content为空")
                return@withContext null
            }
            val decoded = Base64.getDecoder().decode(content)
            when (fmt) {
                "krc" -> {
                    // decodeKrc takes the Base64 string rather than the bytes above, and does its
                    // own decoding.
                    val krcText = decodeKrc(content)
                    if (!krcText.isNullOrEmpty()) {
                        val info = parseKrc(krcText)
                        // A KRC that decodes but yields no timed lines is logged as empty and
                        // returns null, the same as a decode failure.
                        if (info.lyric.isNotEmpty()) {
                            ApiLogger.log("歌词下载", url, true, "KRC歌词下载成功，${info.lyric.size} 行")
                            return@withContext info
                        }
                    }
                    ApiLogger.log("歌词下载", url, false, "KRC解析为空")
                    null
                }
                "lrc" -> {
                    val lrcText = String(decoded, Charsets.UTF_8)
                    val info = parseLrc(lrcText)
                    if (info.lyric.isNotEmpty()) {
                        ApiLogger.log("歌词下载", url, true, "LRC歌词下载成功，${info.lyric.size} 行")
                        return@withContext info
                    }
                    ApiLogger.log("歌词下载", url, false, "LRC解析为空")
                    null
                }
                else -> {
                    ApiLogger.log("歌词下载", url, false, "未知格式: $fmt")
                    null
                }
            }
        } catch (e: Exception) {
            ApiLogger.log("歌词下载", "", false, "异常: ${e::class.simpleName} - ${e.message}")
            null
        }
    }

    private fun decodeKrc(krcBase64: String): String? {
        return try {
            val raw = Base64.getDecoder().decode(krcBase64)
            // With four bytes or fewer, nothing is left after the header, so null is returned.
            if (raw.size <= 4) return null
            // Skip the 4-byte header, then XOR and inflate the rest
            val data = raw.copyOfRange(4, raw.size)
            for (i in data.indices) {
                // The key is applied cyclically by index modulo 16, so data byte 16 reuses key
                // byte 0.
                data[i] = (data[i].toInt() xor encKey[i % 16].toInt()).toByte()
            }
            val inflater = Inflater()
            inflater.setInput(data)
            // The output buffer is ten times the compressed length. inflate writes at most that
            // many bytes, and resultLength is the count it actually wrote.
            val output = ByteArray(data.size * 10)
            val resultLength = try {
                inflater.inflate(output)
            } finally {
                // end frees the inflater's native resources even when inflate throws, for example
                // a DataFormatException on malformed data.
                inflater.end()
            }
            ApiLogger.log("歌词解码", "", true, "KRC解码成功")
            String(output, 0, resultLength, Charsets.UTF_8)
        } catch (e: Exception) {
            ApiLogger.log("歌词解码", "", false, "KRC解码失败: ${e.message}")
            null
        }
    }

    private fun parseLrc(lrc: String): LyricInfo {
        val result = mutableListOf<LyricLine>()
        // Matches a leading [m:ss] or [m:ss.xxx] tag. Only the first tag on a line is used, and
        // everything after it becomes the text.
        val regex = """\[(\d{1,2}):(\d{1,2})(?:\.(\d{1,3}))?\](.*)""".toRegex()
        lrc.lines().forEach { line ->
            val trimmed = line.trim()
            val match = regex.find(trimmed)
            if (match != null) {
                val (minStr, secStr, msStr, text) = match.destructured
                val cleanText = text.trim()
                // Lines with empty text are dropped. Metadata tags such as [ar:...] never match
                // the digit pattern, so they are dropped too.
                if (cleanText.isNotEmpty()) {
                    val minute = minStr.toIntOrNull() ?: 0
                    val second = secStr.toIntOrNull() ?: 0
                    // The fraction is padded on the right to three digits, so ".5" is 500 ms. For
                    // example, [01:02.5] gives (60+2)*1000+500 = 62500.
                    val ms = if (msStr.isNotEmpty()) msStr.padEnd(3, '0').toIntOrNull() ?: 0 else 0
                    val time = (minute * 60L + second) * 1000L + ms
                    result.add(LyricLine(time, cleanText))
                }
            }
        }
        // Sorting has to come before the duration pass, because each duration is the next line's
        // start minus this line's start.
        if (result.size > 1) result.sortBy { it.time }
        // The last line keeps its default duration of 0, since no line follows it.
        for (i in result.indices) {
            if (i < result.size - 1) {
                result[i] = result[i].copy(duration = result[i + 1].time - result[i].time)
            }
        }
        return LyricInfo(result)
    }

    private fun parseKrc(krc: String): LyricInfo {
        val result = mutableListOf<LyricLine>()
        // Carriage returns are removed so lines split cleanly. Without a multiline flag, ^ matches
        // only the start of the string, so just a leading [id:$...] line is removed.
        val cleaned = krc.replace("\r", "").replace("""^\[id:\$\w+\]\n""".toRegex(), "")
        // Each KRC line starts with [start,duration] in milliseconds, and both values are stored
        // as given.
        val regex = """\[(\d+),(\d+)\](.*)""".toRegex()
        cleaned.lines().forEach { line ->
            val trimmed = line.trim()
            val match = regex.find(trimmed)
            if (match != null) {
                val (offsetStr, durationStr, rawText) = match.destructured
                val offset = offsetStr.toLongOrNull() ?: 0L
                val duration = durationStr.toLongOrNull() ?: 0L
                // Per-word timing tags are stripped, leaving plain line text. For example,
                // "<0,300,0>Hello<300,200,0> world" becomes "Hello world".
                val text = rawText.trim().replace("""<\d+,\d+(,\d+)?>""".toRegex(), "")
                if (text.isNotEmpty()) {
                    result.add(LyricLine(offset, text, duration))
                }
            }
        }
        if (result.size > 1) result.sortBy { it.time }
        return LyricInfo(result)
    }

    // Converts "h:m:s" / "m:s" / "s" into milliseconds
    private fun parseInterval(interval: String): Int {
        // An empty interval gives 0, which is still sent to the search as timelength.
        if (interval.isEmpty()) return 0
        val parts = interval.split(":")
        var totalSeconds = 0
        var unit = 1
        // Fields are read from the right, with the multiplier growing by 60 each step. So
        // "1:02:03" is 3 + 2*60 + 1*3600 = 3723 s, returned as 3723000; non-numeric fields count
        // as 0.
        for (i in parts.indices.reversed()) {
            val part = parts[i].toIntOrNull() ?: 0
            totalSeconds += part * unit
            unit *= 60
        }
        return totalSeconds * 1000
    }

    /**
     * time is the line's start in milliseconds, and duration defaults to 0 when it is not known.
     */
    data class LyricLine(val time: Long, val text: String, val duration: Long = 0L)
    /**
     * This loader never fills tlyric or rlyric, so both stay empty.
     */
    data class LyricInfo(val lyric: List<LyricLine>, val tlyric: List<LyricLine> = emptyList(), val rlyric: List<LyricLine> = emptyList())
}
