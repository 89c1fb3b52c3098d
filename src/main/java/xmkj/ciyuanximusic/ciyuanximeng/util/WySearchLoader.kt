/*
 * Searches a public cloud-search endpoint by keyword and turns its JSON reply into one page of
 * Song records. search builds the paged URL, runs the blocking request on the IO dispatcher, logs
 * each outcome through ApiLogger, and passes the songs array to handleResult, which maps the
 * entries one by one. A blank keyword, a non-200 status or any caught exception all return an
 * empty SearchResult marked as the end, rather than letting the error reach the caller.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object WySearchLoader {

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
        val source: String = "wy",
        val qualityTags: List<String> = emptyList()
    )

    data class SearchResult(
        val list: List<Song>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
        val isEnd: Boolean
    )

    suspend fun search(keyword: String, page: Int = 1, pageSize: Int = 30): SearchResult {
        /**
         * Returns before any network call, so a blank query costs nothing and stops paging at
         * once.
         */
        if (keyword.isBlank()) return SearchResult(emptyList(), 0, page, pageSize, true)
        return withContext(Dispatchers.IO) {
            try {
                val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
                // Page is 1-based: page 3 with pageSize 30 gives offset 60, and page 0 would give
                // a negative offset.
                val offset = (page - 1) * pageSize
                val apiUrl = "https://music.163.com/api/cloudsearch/pc?s=$encodedKeyword&type=1&limit=$pageSize&offset=$offset"
                ApiLogger.log("搜索(WY)", apiUrl, true, "第 $page 页")

                val url = URL(apiUrl)
                // A connect or read timeout of 8 seconds throws, which the catch below turns into
                // an empty end result.
                val connection = url.openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
                connection.setRequestProperty("Referer", "https://music.163.com/")
                connection.setRequestProperty("Accept", "application/json")

                val responseCode = connection.responseCode
                // Any status other than 200, including redirects, ends paging with an empty list
                // and a total of 0.
                if (responseCode != 200) {
                    ApiLogger.log("搜索(WY)", apiUrl, false, "HTTP $responseCode")
                    return@withContext SearchResult(emptyList(), 0, page, pageSize, true)
                }

                val responseText = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val json = JSONObject(responseText)
                val result = json.optJSONObject("result")
                // A missing result object or songCount gives 0. With offset 60, pageSize 30 and
                // total 85, the end check becomes 90 >= 85, so this is the last page.
                val total = result?.optInt("songCount", 0) ?: 0
                val songList = handleResult(result?.optJSONArray("songs"))
                // Last page when this page reaches the total or nothing was returned
                val isEnd = offset + pageSize >= total || songList.isEmpty()

                ApiLogger.log("搜索(WY)", apiUrl, true, "成功: ${songList.size} 条, 共 $total 条")
                SearchResult(songList, total, page, pageSize, isEnd)
            } catch (e: Exception) {
                // Logs an empty URL because apiUrl is declared inside the try and cannot be used
                // here.
                ApiLogger.log("搜索(WY)", "", false, "异常: ${e::class.simpleName} - ${e.message}")
                SearchResult(emptyList(), 0, page, pageSize, true)
            }
        }
    }

    /**
     * A null array gives an empty list. Entries that throw while being read, or that lack a name
     * or id, are dropped, so the list can be shorter than the array. Durations are truncated by
     * integer division: 215999 ms becomes 215 seconds.
     */
    private fun handleResult(rawList: JSONArray?): List<Song> {
        val result = mutableListOf<Song>()
        if (rawList == null) return result
        for (i in 0 until rawList.length()) {
            try {
                val item = rawList.getJSONObject(i)
                val name = item.optString("name", "")
                val artists = item.optJSONArray("artists")
                // Several artist names are joined with "、". If the array is missing, the artist is
                // an empty string.
                val artist = if (artists != null) {
                    (0 until artists.length()).map { artists.getJSONObject(it).optString("name", "") }.joinToString("、")
                } else ""
                val album = item.optJSONObject("album")?.optString("name", "") ?: ""
                val coverUrl = item.optJSONObject("album")?.optString("picUrl", "") ?: ""
                val id = item.optString("id", "")
                // Duration is given in milliseconds
                val duration = (item.optLong("duration", 0) / 1000).toInt()

                if (name.isNotBlank() && id.isNotBlank()) {
                    // The song id doubles as its hash
                    result.add(Song(
                        name = name, artist = artist, album = album,
                        coverUrl = coverUrl, hash = id, duration = duration,
                        id = id, source = "wy"
                    ))
                }
            } catch (_: Exception) {}
        }
        return result
    }
}
