/*
 * Fetches trending search keywords from the Kuwo web API on the IO dispatcher and returns them as
 * a list of trimmed strings, reporting success or failure through ApiLogger. A non-200 status or
 * API code, a missing data array, or an exception each yields an empty list.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 酷我热搜 API 加载器。
 * URL: http://www.kuwo.cn/api/www/search/hotsearch?httpsStatus=1
 */
object KwHotSearchLoader {

    /**
     * The blocking HttpURLConnection work runs inside withContext so the caller's thread is not
     * blocked.
     */
    suspend fun getHotSearch(): List<String> = withContext(Dispatchers.IO) {
        val url = "http://www.kuwo.cn/api/www/search/hotsearch?httpsStatus=1"

        try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            conn.setRequestProperty("Referer", "https://www.kuwo.cn/")

            if (conn.responseCode == 200) {
                val res = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(res)

                // The body's own code must also be 200; a missing code defaults to -1 and fails.
                if (root.optInt("code", -1) == 200) {
                    // A missing or non-array data field returns an empty list without logging.
                    val data = root.optJSONArray("data") ?: return@withContext emptyList()
                    val result = ArrayList<String>()
                    for (i in 0 until data.length()) {
                        val obj = data.getJSONObject(i)
                        // Keywords that are missing or only whitespace become empty and are
                        // skipped.
                        val keyword = obj.optString("keyword", "").trim()
                        if (keyword.isNotEmpty()) {
                            result.add(keyword)
                        }
                    }
                    ApiLogger.log("酷我热搜索", "", true, "成功: ${result.size} 条")
                    return@withContext result
                }
            }
            // Non-200 HTTP status or non-200 API code
            ApiLogger.log("酷我热搜索", url, false, "HTTP ${conn.responseCode}")
            emptyList()
        } catch (e: Exception) {
            // Malformed JSON or a non-object array element also lands here.
            ApiLogger.log("酷我热搜索", "", false, "异常: ${e::class.simpleName} - ${e.message}")
            emptyList()
        }
    }
}
