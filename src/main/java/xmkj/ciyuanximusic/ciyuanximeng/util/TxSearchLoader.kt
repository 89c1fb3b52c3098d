/*
 * Runs a keyword search against a remote music search endpoint and turns its JSON reply into one
 * page of Song values. search builds the request URL, performs a GET on the IO dispatcher, logs
 * each outcome through ApiLogger, and passes the song array to handleResult, which maps entries
 * one by one. A blank keyword, a non-200 status or any exception each yield an empty result marked
 * as the end.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object TxSearchLoader {
    /**
     * isEnd tells the caller whether to stop requesting further pages.
     */
    data class SearchResult(val list: List<Song>, val total: Int, val page: Int, val pageSize: Int, val isEnd: Boolean)
    data class Song(val name: String, val artist: String, val album: String, val coverUrl: String, val hash: String, val duration: Int, val hqHash: String = "", val sqHash: String = "", val id: String = "", val localPath: String = "", val source: String = "tx", val qualityTags: List<String> = emptyList())
    suspend fun search(keyword: String, page: Int = 1, pageSize: Int = 30): SearchResult {
        /**
         * A blank keyword returns at once, without any network call.
         */
        if (keyword.isBlank()) return SearchResult(emptyList(), 0, page, pageSize, true)
        return withContext(Dispatchers.IO) {
            try {
                val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
                // The current time fills searchid, while page and pageSize become p and n.
                val urlStr = "https://c.y.qq.com/soso/fcgi-bin/client_search_cp?new_json=1&remoteplace=txt.yqq.top&searchid=${System.currentTimeMillis()}&t=0&aggr=1&cr=1&catZhida=1&lossless=0&flag_qc=0&p=$page&n=$pageSize&w=$encodedKeyword&g_tk=5381&loginUin=0&hostUin=0&format=json&inCharset=utf8&outCharset=utf-8&notice=0&platform=yqq&needNewCode=0"
                ApiLogger.log("搜索(TX)", urlStr, true, "第 $page 页")
                val connection = URL(urlStr).openConnection() as HttpURLConnection
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.requestMethod = "GET"
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 16_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/16.0 Mobile/15E148 Safari/604.1")
                connection.setRequestProperty("Referer", "https://c.y.qq.com/")
                connection.setRequestProperty("Accept", "*/*")
                // A non-200 status gives total 0 and isEnd true, so paging stops instead of
                // retrying.
                if (connection.responseCode != 200) { ApiLogger.log("搜索(TX)", urlStr, false, "HTTP ${connection.responseCode}"); return@withContext SearchResult(emptyList(), 0, page, pageSize, true) }
                val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // The safe calls turn a missing data or song object into total 0 and a null list,
                // which handleResult maps to an empty list.
                val root = JSONObject(response); val dataObj = root.optJSONObject("data"); val songObj = dataObj?.optJSONObject("song"); val total = songObj?.optInt("totalnum", 0) ?: 0
                val songs = handleResult(songObj?.optJSONArray("list"))
                // With pageSize 30 and total 75, page 2 gives 60 < 75, so it is not the end, while
                // page 3 gives 90 ≥ 75, so it is. An empty page also ends paging, even when total
                // reports more.
                val isEnd = page * pageSize >= total || songs.isEmpty()
                ApiLogger.log("搜索(TX)", urlStr, true, "成功: ${songs.size} 条, 共 $total 条")
                SearchResult(songs, total, page, pageSize, isEnd)
            } catch (e: Exception) { ApiLogger.log("搜索(TX)", "", false, "异常: ${e::class.simpleName} - ${e.message}"); SearchResult(emptyList(), 0, page, pageSize, true) }
        }
    }
    private fun handleResult(songList: JSONArray?): List<Song> {
        val result = mutableListOf<Song>()
        if (songList == null) return result
        for (i in 0 until songList.length()) {
            try {
                val song = songList.getJSONObject(i)
                // The alternate key names are tried when the first ones are blank or absent.
                val name = song.optString("songname", "").ifBlank { song.optString("name", "") }
                // Several singers are joined with "、", and a missing singer array gives an empty
                // artist.
                val artist = song.optJSONArray("singer")?.let { sa -> (0 until sa.length()).map { sa.getJSONObject(it).optString("name", "") }.joinToString("、") } ?: ""
                val album = song.optJSONObject("album")?.optString("name", "") ?: ""
                val albumMid = song.optJSONObject("album")?.optString("mid", "") ?: ""
                // Album cover if available, otherwise the first singer's picture
                val coverUrl = if (albumMid.isNotBlank()) "https://y.gtimg.cn/music/photo_new/T002R300x300M000$albumMid.jpg" else song.optJSONArray("singer")?.let { sa -> if (sa.length() > 0) "https://y.gtimg.cn/music/photo_new/T001R300x300M000${sa.getJSONObject(0).optString("mid", "")}.jpg" else "" } ?: ""
                val songmid = song.optString("songmid", "").ifBlank { song.optString("mid", "") }
                val duration = song.optInt("interval", 0)
                val id = song.optString("songid", "").ifBlank { song.optString("id", "") }
                // Entries without a name or mid are dropped, and an exception on one entry skips
                // only that entry, not the whole page.
                if (name.isNotBlank() && songmid.isNotBlank()) {
                    // songmid is stored in the hash field, while hqHash and sqHash keep their
                    // empty defaults.
                    result.add(Song(name, artist, album, coverUrl, songmid, duration, id = id, source = "tx", qualityTags = emptyList()))
                }
            } catch (_: Exception) {}
        }
        return result
    }
}
