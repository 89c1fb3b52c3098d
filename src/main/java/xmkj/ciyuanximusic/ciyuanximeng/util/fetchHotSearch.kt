/*
 * Fetches Kuwo's hot-search keywords as a list of trimmed, non-empty strings. Every failure path
 * returns an empty list, so a caller cannot tell a failure from a response that has no keywords.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun fetchHotSearch(): List<String> {
    val urlStr = "http://www.kuwo.cn/api/www/search/hotsearch?httpsStatus=1"
    return try {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            KwMusicSource.applyKuwoHeaders(this, "https://www.kuwo.cn/")
        }

        if (conn.responseCode == 200) {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            if (root.optInt("code", -1) == 200) {
                // A body without a "data" array returns an empty list before anything is logged.
                val data = root.optJSONArray("data") ?: return emptyList()
                val keywords = mutableListOf<String>()
                for (i in 0 until data.length()) {
                    // Trimming before the emptiness check drops whitespace-only keywords: "  "
                    // becomes "" and is skipped.
                    val kw = data.getJSONObject(i).optString("keyword", "").trim()
                    if (kw.isNotEmpty()) keywords.add(kw)
                }
                ApiLogger.log("酷我热搜", "", true, "成功: ${keywords.size} 条")
                keywords
            } else {
                ApiLogger.log("酷我热搜", urlStr, false, "HTTP ${conn.responseCode}")
                emptyList()
            }
        } else {
            ApiLogger.log("酷我热搜", urlStr, false, "HTTP ${conn.responseCode}")
            emptyList()
        }
    } catch (e: Exception) {
        ApiLogger.log("酷我热搜", "", false, "异常: ${e::class.simpleName} - ${e.message}")
        emptyList()
    }
}
