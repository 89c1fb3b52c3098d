/*
 * Searches the Kuwo music service for a keyword and returns one page of hits as
 * KwMusicSource.SearchResult, doing the network work on the IO dispatcher. The request carries
 * headers from KwMusicSource.applyKuwoHeaders, and the song list in the JSON reply is parsed by
 * KwMusicSource.handleSearchResult. A non-200 reply or any exception yields an empty result
 * already marked as the last page.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 酷我音乐搜索
 */
suspend fun loadSearch(keyword: String, page: Int, pageSize: Int): KwMusicSource.SearchResult = withContext(Dispatchers.IO) {
    try {
        val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
        // Callers count pages from 1, but the pn query value counts from 0, so page 1 sends pn=0.
        val urlStr = "http://search.kuwo.cn/r.s?client=kt&all=$encodedKeyword&pn=${page - 1}&rn=$pageSize&uid=2594620631&ver=&vipver=1&ft=music&cluster=0&strategy=1980&encoding=utf8&rformat=json&vermerge=1&mobi=1"
        val url = URL(urlStr)
        val connection = url.openConnection() as HttpURLConnection
        KwMusicSource.applyKuwoHeaders(connection, "https://www.kuwo.cn/")
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            ApiLogger.log("酷我搜索", urlStr, false, "HTTP ${connection.responseCode}")
            connection.disconnect()
            return@withContext KwMusicSource.SearchResult(emptyList(), 0, page, pageSize, true)
        }
        val response = connection.inputStream.bufferedReader().use { it.readText() }
        val root = JSONObject(response)
        val total = root.optString("TOTAL", "0").toIntOrNull() ?: 0
        // PN and RN from the reply win over the request values, and parsing falls back to them
        // only when the fields are missing or not numeric.
        val pn = root.optString("PN", (page - 1).toString()).toIntOrNull() ?: (page - 1)
        val rn = root.optString("RN", pageSize.toString()).toIntOrNull() ?: pageSize
        val list = KwMusicSource.handleSearchResult(root.optJSONArray("abslist"))
        // Example: pn=0, rn=20, total=45 gives 20 < 45, so more pages exist; at pn=2, 60 < 45
        // fails. An empty list also ends paging even when TOTAL claims more.
        val hasMore = (pn + 1) * rn < total && list.isNotEmpty()
        ApiLogger.log("酷我搜索", urlStr, true, "成功: ${list.size} 条, 共 $total 条")
        // 最后一个参数表示已无更多结果
        KwMusicSource.SearchResult(list, total, page, pageSize, !hasMore)
    } catch (e: Exception) {
        ApiLogger.log("酷我搜索", "", false, "异常: ${e::class.simpleName} - ${e.message}")
        KwMusicSource.SearchResult(emptyList(), 0, page, pageSize, true)
    }
}
