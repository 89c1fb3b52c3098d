/*
 * Searches the Kuwo search endpoint and turns its JSON reply into one page of Song records,
 * running the network work on the IO dispatcher. search builds the request URL, logs the request
 * and its outcome through ApiLogger, and passes the "abslist" array to handleResult, which maps
 * each entry and drops incomplete ones. A blank keyword, a non-200 status or any exception each
 * yields an empty result marked as the end, so callers stop paging. No state is kept between
 * calls.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object KwSearchLoader {
    
    /**
     * For this source, hash and id both hold the MUSICRID value with "MUSIC_" removed, and
     * coverUrl is left empty by handleResult.
     */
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
        val source: String = "kw",
        val qualityTags: List<String> = emptyList()
    )
    
    data class SearchResult(
        val list: List<Song>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
        val isEnd: Boolean
    )

    /**
     * page is one-based; a blank keyword returns an empty end page without any network call.
     */
    suspend fun search(keyword: String, page: Int = 1, pageSize: Int = 30): SearchResult {
        if (keyword.isBlank()) return SearchResult(emptyList(), 0, page, pageSize, true)
        return withContext(Dispatchers.IO) {
            try {
                val q = URLEncoder.encode(keyword, "UTF-8")
                // The API's "pn" page index is zero-based
                val url = "http://search.kuwo.cn/r.s?client=kt&all=$q&pn=${page-1}&rn=$pageSize&uid=794762570&ver=kwplayer_ar_9.2.2.1&vipver=1&show_copyright_off=1&newver=1&ft=music&cluster=0&strategy=2012&encoding=utf8&rformat=json&vermerge=1&mobi=1&issubtitle=1"
                ApiLogger.log("搜索(KW)", url, true, "第 $page 页")
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; U; Android 11.0.0; zh-cn; MI 11 Build/OPR1.170623.032) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30")
                conn.setRequestProperty("Accept", "*/*")
                if (conn.responseCode == 200) {
                    val str = conn.inputStream.bufferedReader().use { it.readText() }
                    val obj = JSONObject(str)
                    // TOTAL arrives as a string; a missing or non-numeric value becomes 0.
                    val total = obj.optString("TOTAL", "0").toIntOrNull() ?: 0
                    val abslist = obj.optJSONArray("abslist")
                    val list = handleResult(abslist)
                    // Example: page 3, pageSize 30, total 75 gives 90 >= 75, so isEnd is true; an
                    // empty list also ends paging even when total claims more.
                    val isEnd = page * pageSize >= total || list.isEmpty()
                    ApiLogger.log("搜索(KW)", url, true, "成功: ${list.size} 条, 共 $total 条")
                    SearchResult(list, total, page, pageSize, isEnd)
                } else {
                    val code = conn.responseCode
                    ApiLogger.log("搜索(KW)", url, false, "HTTP $code")
                    SearchResult(emptyList(), 0, page, pageSize, true)
                }
            } catch (e: Exception) {
                // The URL is not in scope inside the catch block, so this log entry carries an
                // empty URL.
                ApiLogger.log("搜索(KW)", "", false, "异常: ${e::class.simpleName} - ${e.message}")
                SearchResult(emptyList(), 0, page, pageSize, true)
            }
        }
    }

    /**
     * A null array yields an empty list; each entry is parsed inside its own try, so one malformed
     * item is skipped without losing the rest.
     */
    internal fun handleResult(items: JSONArray?): List<Song> {
        val list = mutableListOf<Song>()
        if (items == null) return list
        for (i in 0 until items.length()) {
            try {
                val item = items.getJSONObject(i)
                val musicRid = item.optString("MUSICRID", "")
                // For example "MUSIC_12345" becomes "12345"; replace removes every occurrence, not
                // only a leading one.
                val rid = musicRid.replace("MUSIC_", "")
                val songName = item.optString("SONGNAME", "")
                val artist = item.optString("ARTIST", "")
                val album = item.optString("ALBUM", "")
                val duration = item.optString("DURATION", "0").toIntOrNull() ?: 0
                // Entries lacking a name or rid are skipped, since rid fills both hash and id.
                if (songName.isBlank() || rid.isBlank()) continue
                list.add(Song(
                    name = songName,
                    artist = artist,
                    album = album,
                    coverUrl = "",
                    hash = rid,
                    duration = duration,
                    id = rid
                ))
            } catch (e: Exception) {}
        }
        return list
    }
}
