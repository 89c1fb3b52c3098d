/*
 * Fetches Kuwo ranking boards and their song lists over HTTP on the IO dispatcher, and turns the
 * JSON responses into the nested data classes declared here. getLeaderboards returns board
 * summaries, and the id of each summary is the pid that getBoardDetail sends as rankId to load
 * that board's songs. A call succeeds only when both the HTTP status and the body's "code" field
 * are 200. Other failures are written to ApiLogger and give an empty list or null, so callers
 * never see an exception.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 酷我音乐排行榜数据加载器
 * 
 * 数据源：Kuwo WWW API
 *   - 分类+榜单列表：www.kuwo.cn/api/www/playlist/getList?cat=全部&pn=1&rn=10
 *   - 榜单详情：www.kuwo.cn/api/www/playlist/playListInfo?pid=<rankId>
 */
object KwLeaderboardLoader {

    /**
     * getLeaderboards builds exactly one of these, titled 酷我榜单, which holds every board from the
     * response.
     */
    data class BoardCategory(
        val title: String,
        val boards: List<BoardInfo>
    )

    /**
     * Filled from the pid, name, intro and img keys, and any missing key becomes an empty string.
     */
    data class BoardInfo(
        val id: String,
        val title: String,
        val description: String,
        val coverImg: String
    )

    data class BoardDetail(
        val info: BoardInfo,
        val songs: List<Song>
    )

    /**
     * getBoardDetail puts the Kuwo rid into both id and hash, tags every song 标准, and leaves
     * hqHash, sqHash and localPath at their defaults.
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

    /**
     * Requests page 1 with rn=10, so at most ten boards come back, all wrapped in a single
     * category.
     */
    suspend fun getLeaderboards(): List<BoardCategory> = withContext(Dispatchers.IO) {
        val urlStr = "http://www.kuwo.cn/api/www/playlist/getList?cat=全部&pn=1&rn=10&httpsStatus=1"
        var conn: HttpURLConnection? = null
        try {
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            conn.setRequestProperty("Referer", "https://www.kuwo.cn/")

            // Both checks must pass: the HTTP status first, then the code field inside the JSON
            // body.
            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                if (json.optInt("code", -1) == 200) {
                    // A missing data object or list returns an empty result without logging, and
                    // the finally block still disconnects.
                    val data = json.optJSONObject("data") ?: return@withContext emptyList()
                    val list = data.optJSONArray("list") ?: return@withContext emptyList()

                    val boards = mutableListOf<BoardInfo>()
                    for (i in 0 until list.length()) {
                        val item = list.getJSONObject(i)
                        boards.add(BoardInfo(
                            id = item.optString("pid", ""),
                            title = item.optString("name", ""),
                            description = item.optString("intro", ""),
                            coverImg = item.optString("img", "")
                        ))
                    }
                    return@withContext listOf(BoardCategory("酷我榜单", boards))
                }
            }
            // Also reached when HTTP was 200 but the body code was not, and in that case the
            // message reads "HTTP 200".
            ApiLogger.log("酷我排行榜", urlStr, false, "HTTP ${conn.responseCode}")
            emptyList()
        } catch (e: Exception) {
            // The URL is logged as empty on this path, and parse errors from malformed JSON end up
            // here as well.
            ApiLogger.log("酷我排行榜", "", false, "异常: ${e::class.simpleName} - ${e.message}")
            emptyList()
        } finally {
            // Runs on every path, including the early return@withContext exits.
            conn?.disconnect()
        }
    }

    /**
     * rankId is URL-encoded as UTF-8 before it is put into the query. The method returns null on
     * an HTTP error, a body code other than 200, a missing data object or any exception.
     */
    suspend fun getBoardDetail(rankId: String): BoardDetail? = withContext(Dispatchers.IO) {
        val urlStr = "http://www.kuwo.cn/api/www/playlist/playListInfo?pid=${URLEncoder.encode(rankId, "UTF-8")}&httpsStatus=1"
        try {
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 12; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
            conn.setRequestProperty("Referer", "https://www.kuwo.cn/")

            if (conn.responseCode == 200) {
                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(response)
                if (json.optInt("code", -1) == 200) {
                    val data = json.optJSONObject("data") ?: return@withContext null
                    val boardInfo = BoardInfo(
                        id = data.optString("pid", ""),
                        title = data.optString("name", ""),
                        description = data.optString("intro", ""),
                        coverImg = data.optString("img", "")
                    )

                    val songs = mutableListOf<Song>()
                    // If musicList is absent, this returns the board with no songs rather than
                    // null, and no success is logged.
                    val musicList = data.optJSONArray("musicList") ?: return@withContext BoardDetail(boardInfo, songs)
                    for (i in 0 until musicList.length()) {
                        val item = musicList.getJSONObject(i)
                        val name = item.optString("name", "")
                        val rid = item.optString("rid", "")
                        // Entries with no name or no rid are dropped, so 10 entries with 2 missing
                        // rid give 8 songs, logged as "成功: 8 首".
                        if (name.isNotEmpty() && rid.isNotEmpty()) {
                            songs.add(Song(
                                name = name,
                                artist = item.optString("artist", ""),
                                album = item.optString("album", ""),
                                coverUrl = item.optString("cover", ""),
                                duration = item.optInt("duration", 0),
                                id = rid,
                                hash = rid,
                                source = "kw",
                                qualityTags = listOf("标准")
                            ))
                        }
                    }
                    ApiLogger.log("酷我榜单详情", urlStr, true, "成功: ${songs.size} 首")
                    return@withContext BoardDetail(boardInfo, songs)
                }
            }
            ApiLogger.log("酷我榜单详情", urlStr, false, "HTTP ${conn.responseCode}")
            null
        } catch (e: Exception) {
            ApiLogger.log("酷我榜单详情", "", false, "异常: ${e::class.simpleName} - ${e.message}")
            null
        }
    }
}
