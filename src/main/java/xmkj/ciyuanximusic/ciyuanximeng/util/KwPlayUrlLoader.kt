/*
 * Resolves a playable audio URL for a Kuwo track at a chosen bitrate and keeps each success in a
 * process-wide map keyed by hash and quality. getPlayUrl checks that map first, then asks the
 * primary playUrl endpoint, and tries the antiserver endpoint only when the primary answered
 * without a usable URL and without throwing. The antiserver reply may be JSON or a bare URL.
 * getCachedPlayUrl reads the same map without a request, prefetchPlayUrl fills it ahead of time,
 * and clearCache empties it.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 酷我音乐 - 播放地址加载器
 */
object KwPlayUrlLoader {

    /**
     * The key leaves out id, so two songs with the same hash and quality share one entry. The map
     * is concurrent because it is written from IO threads.
     */
    private val playUrlCache = ConcurrentHashMap<String, String>() // "hash-音质" -> url

    /**
     * 获取播放地址（带缓存）
     * @param id 歌曲ID
     * @param hash 播放哈希
     * @param quality 音质等级（默认标准）
     */
    suspend fun getPlayUrl(
        id: String = "",
        hash: String,
        hqHash: String = "",
        sqHash: String = "",
        quality: Quality = Quality.STANDARD
    ): String? {
        val cacheKey = "$hash-${quality.value}"
        // A cache hit returns on the caller's thread without switching to the IO dispatcher.
        playUrlCache[cacheKey]?.let { return it }

        return withContext(Dispatchers.IO) {
            try {
                // A blank id falls back to the hash as the track id, so id="" with hash="abc"
                // sends mid=abc.
                val rid = id.ifBlank { null } ?: hash
                val br = quality.value
                val urlStr = "http://www.kuwo.cn/api/v1/www/music/playUrl?mid=$rid&type=music&httpsStatus=1&br=$br"
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                connection.setRequestProperty("Referer", "https://www.kuwo.cn/")
                connection.setRequestProperty("Accept", "application/json, text/plain, */*")
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
                connection.setRequestProperty("Cookie", "")
                connection.setRequestProperty("Secret", "")
                connection.setRequestProperty("Cross", "")
                // The finally block disconnects even when the success path returns from inside the
                // try.
                try {
                    if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                        val response = connection.inputStream.bufferedReader().use { it.readText() }
                        val root = JSONObject(response)
                        val code = root.optInt("code", -1)
                        // Success needs an in-body code of 200 and a non-blank data.url; any other
                        // reply is logged below and then falls through to the backup request.
                        if (code == 200) {
                            val data = root.optJSONObject("data")
                            val url = data?.optString("url", "") ?: ""
                            if (url.isNotBlank()) {
                                playUrlCache[cacheKey] = url
                                ApiLogger.log("酷我播放链接", urlStr, true, "获取成功")
                                return@withContext url
                            }
                        }
                        ApiLogger.log("酷我播放链接", urlStr, false, "code=$code")
                    } else {
                        ApiLogger.log("酷我播放链接", urlStr, false, "HTTP ${connection.responseCode}")
                    }
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                ApiLogger.log("酷我播放链接", "", false, "异常: ${e::class.simpleName} - ${e.message}")
                // Any exception here, such as a timeout or malformed JSON, returns null at once,
                // so the backup endpoint is never reached after a thrown error.
                return@withContext null
            }
            // 备用接口
            try {
                val rid = id.ifBlank { null } ?: hash
                val br = quality.value
                val urlStr = "http://antiserver.kuwo.cn/anti.s?format=aac|mp3&rid=$rid&response=url&type=convert_url3&br=$br"
                val url = URL(urlStr)
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
                connection.setRequestProperty("Referer", "https://www.kuwo.cn/")
                connection.setRequestProperty("Accept", "application/json, text/plain, */*")
                connection.setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
                connection.setRequestProperty("Cookie", "")
                // A non-200 reply skips parsing and ends with null without a log entry.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // If the body is not JSON, JSONObject throws and the catch below accepts a
                    // plain-text body that starts with http. Valid JSON with a blank url gets no
                    // such check.
                    try {
                        val root = JSONObject(response)
                        val url = root.optString("url", "")
                        if (url.isNotBlank()) {
                            playUrlCache[cacheKey] = url
                            ApiLogger.log("酷我播放链接", urlStr, true, "备用接口成功")
                            return@withContext url
                        }
                    } catch (e: Exception) {
                        // 纯文本 URL
                        if (response.startsWith("http")) {
                            playUrlCache[cacheKey] = response
                            ApiLogger.log("酷我播放链接", urlStr, true, "备用接口成功(纯URL)")
                            return@withContext response
                        }
                    }
                }
                // Reached when the reply is not 200, the JSON url is blank, or a non-JSON body
                // does not start with http.
                null
            } catch (e: Exception) {
                // Errors from the backup request yield null without being logged.
                null
            }
        }
    }

    /**
     * Builds the same hash-quality key that getPlayUrl writes, so this returns null until a fetch
     * for that pair has succeeded.
     */
    fun getCachedPlayUrl(id: String, hash: String, quality: Quality = Quality.STANDARD): String? {
        return playUrlCache["$hash-${quality.value}"]
    }

    /**
     * Calls getPlayUrl only so the cache gets filled and drops the result. hqHash and sqHash keep
     * their defaults.
     */
    suspend fun prefetchPlayUrl(id: String, hash: String, quality: Quality = Quality.STANDARD) {
        getPlayUrl(id, hash, quality = quality)
    }

    /**
     * After clearing, the next getPlayUrl call for any key goes to the network again.
     */
    fun clearCache() {
        playUrlCache.clear()
    }

    /**
     * 音质等级枚举
     * 酷我 API 质量枚举
     */
    enum class Quality(val value: String) {
        /**
         * Each value is both the br query parameter and the suffix of the cache key, so STANDARD
         * for hash abc is cached under abc-192kmp3.
         */
        LOW("128kmp3"),           // 128kbps MP3
        STANDARD("192kmp3"),      // 192kbps MP3
        HIGH("320kmp3"),          // 320kbps MP3
        SUPER("flac")             // FLAC 无损
    }
}
