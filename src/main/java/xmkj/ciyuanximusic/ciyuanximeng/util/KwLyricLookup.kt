/*
 * Fetches lyrics for a Kuwo track from two endpoints in turn and returns the first result with at
 * least one line, or null. The song-info endpoint's JSON is parsed by
 * KwMusicSource.parseJsonLyric. If that endpoint answers non-200, throws or yields no lines, the
 * plain LRC endpoint is tried and parsed by KwMusicSource.parseLrcText. Both connections are held
 * in outer variables so the finally block can disconnect whichever were opened. Most outcomes are
 * logged through ApiLogger.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection

/**
 * 从酷我获取歌词。
 */
suspend fun fetchKwLyric(hash: String): KwMusicSource.LyricInfo? {
    // The hash parameter is used unchanged as the Kuwo music id in both URLs.
    val rid = hash
    var conn: HttpURLConnection? = null
    var fallbackConn: HttpURLConnection? = null
    
    // An exception from the first endpoint is logged and the fallback is still tried.
    try {
        val urlStr = "http://m.kuwo.cn/newh5/singles/songinfoandlrc?musicId=$rid&httpStatus=1"
        try {
            conn = java.net.URL(urlStr).openConnection() as HttpURLConnection
            KwMusicSource.applyKuwoHeaders(conn, "https://m.kuwo.cn/newh5/singles/songinfoandlrc")

            if (conn.responseCode != 200) {
                ApiLogger.log("酷我歌词", urlStr, false, "HTTP ${conn.responseCode}")
            } else {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val lyricInfo = KwMusicSource.parseJsonLyric(response)

                // A parse that returns null or zero lines counts as a miss, so control falls
                // through to the fallback endpoint.
                if (lyricInfo != null && lyricInfo.lyric.isNotEmpty()) {
                    ApiLogger.log("酷我歌词", urlStr, true, "获取成功，${lyricInfo.lyric.size} 行")
                    return lyricInfo
                }
            }
        } catch (e: Exception) {
            ApiLogger.log("酷我歌词", urlStr, false, "异常: ${e::class.simpleName} - ${e.message}")
        }
        
        // Fallback: try the newlyric endpoint
        val fallbackUrlStr = "http://newlyric.kuwo.cn/newlyric.lrc?$rid"
        // The fallback URL carries the id as the whole query string, with no parameter name.
        fallbackConn = java.net.URL(fallbackUrlStr).openConnection() as HttpURLConnection
        KwMusicSource.applyKuwoHeaders(fallbackConn, "https://www.kuwo.cn/")
        
        if (fallbackConn.responseCode != 200) {
            ApiLogger.log("酷我歌词", fallbackUrlStr, false, "HTTP ${fallbackConn.responseCode}")
            return null
        }
        
        val fallbackResp = fallbackConn.inputStream.bufferedReader().use { it.readText() }
        val fallbackLyric = KwMusicSource.parseLrcText(fallbackResp)
        
        if (fallbackLyric.lyric.isNotEmpty()) {
            ApiLogger.log("酷我歌词", fallbackUrlStr, true, "备用接口成功，${fallbackLyric.lyric.size} 行")
            return fallbackLyric
        }
        
        // An empty fallback parse returns null without writing a log entry.
        return null
    } catch (e: Exception) {
        // Exceptions from the fallback request are logged here, with an empty URL.
        ApiLogger.log("酷我歌词", "", false, "异常: ${e::class.simpleName} - ${e.message}")
        return null
    } finally {
        // The finally block runs on every return, so the first connection is closed even when its
        // lyric was returned early.
        conn?.disconnect()
        fallbackConn?.disconnect()
    }
}
