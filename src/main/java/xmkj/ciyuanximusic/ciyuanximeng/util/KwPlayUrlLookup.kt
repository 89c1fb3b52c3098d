/*
 * Resolves a playable URL for a Kuwo track at a given quality, trying the playUrl JSON API first
 * and then the antiserver endpoint. The first non-blank URL found is stored in
 * KwMusicSource.playUrlCache under cacheKey and then returned. This function only writes that
 * cache and never reads it. Any failure of the first API falls through to the fallback, and
 * fallback failures return null without logging.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import org.json.JSONObject

/**
 * 从酷我获取播放链接。
 */
suspend fun fetchKwPlayUrl(id: String, hash: String, quality: KwMusicSource.Quality, cacheKey: String): String? {
    // Example: an id of "" or only spaces with hash "abc" gives rid "abc"; any non-blank id wins
    // over the hash.
    val rid = id.takeIf { it.isNotBlank() } ?: hash
    
    try {
        val urlStr = "http://www.kuwo.cn/api/v1/www/music/playUrl?mid=$rid&type=music&httpsStatus=1&br=${quality.value}"
        val conn = java.net.URL(urlStr).openConnection() as HttpURLConnection
        // The extra true argument is passed only for this request, while the fallback call leaves
        // it out.
        KwMusicSource.applyKuwoHeaders(conn, "https://www.kuwo.cn/", true)

        if (conn.responseCode != 200) {
            ApiLogger.log("酷我播放链接", urlStr, false, "HTTP ${conn.responseCode}")
        } else {
            val response = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(response)
            // A missing code field yields -1, which fails the check below and is logged as
            // code=-1.
            val code = root.optInt("code", -1)
            if (code == 200) {
                val data = root.optJSONObject("data")
                // A missing data object or a missing url field both end as an empty string here.
                val url = data?.optString("url", "") ?: ""
                if (url.isNotBlank()) {
                    KwMusicSource.playUrlCache.put(cacheKey, url)
                    ApiLogger.log("酷我播放链接", urlStr, true, "获取成功")
                    return url
                }
            }
            // This is reached for a body code other than 200 or for a blank url, and control then
            // goes on to the fallback.
            ApiLogger.log("酷我播放链接", urlStr, false, "code=$code")
        }
    } catch (e: Exception) {
        // An exception here (a timeout, a connection error, a body that is not JSON) goes on to
        // the fallback, as a non-200, a body code other than 200 or a blank url do.
        ApiLogger.log("酷我播放链接", "", false, "异常: ${e::class.simpleName} - ${e.message}")
    }

    // Fallback API (antiserver)
    val fallbackUrlStr = "http://antiserver.kuwo.cn/anti.s?format=aac|mp3&rid=$rid&response=url&type=convert_url3&br=${quality.value}"
    try {
        val fallbackConn = java.net.URL(fallbackUrlStr).openConnection() as HttpURLConnection
        KwMusicSource.applyKuwoHeaders(fallbackConn, "https://www.kuwo.cn/")
        
        // A non-200 fallback status returns null at once, without logging.
        if (fallbackConn.responseCode != 200) return null
        
        val fallbackResp = fallbackConn.inputStream.bufferedReader().use { it.readText() }
        try {
            val fallJson = JSONObject(fallbackResp)
            // A JSON body with no url field gives an empty string and ends at the final return
            // null.
            val fallUrl = fallJson.optString("url", "")
            if (fallUrl.isNotBlank()) {
                KwMusicSource.playUrlCache.put(cacheKey, fallUrl)
                ApiLogger.log("酷我播放链接", fallbackUrlStr, true, "备用接口成功")
                return fallUrl
            }
        } catch (e: Exception) {
            // Not JSON: the response may be a bare URL
            if (fallbackResp.startsWith("http")) {
                // Only a body starting with "http" is accepted as a bare URL, and it is cached and
                // returned exactly as read.
                KwMusicSource.playUrlCache.put(cacheKey, fallbackResp)
                ApiLogger.log("酷我播放链接", fallbackUrlStr, true, "备用接口成功(纯URL)")
                return fallbackResp
            }
        }
    } catch (emptyEx: Exception) {
        // ignore
    }

    // This is reached when neither endpoint produced a usable URL.
    return null
}
