/*
 * Fetches music chart data over HTTP on the IO dispatcher and turns the JSON replies into the data
 * classes declared here. getLeaderboards reads the chart list, builds each entry with
 * parseBoardInfo and groups the entries into up to three categories. getBoardDetail reads one
 * chart by id and builds its songs with parseSongFromBoard. Both suspend functions catch any
 * Exception, log each outcome through ApiLogger and report failure as an empty list or null. The
 * object keeps no state between calls, so the two functions can be called in any order.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object KgLeaderboardLoader {

    /**
     * In getLeaderboards, id and title are always non-empty because parseBoardInfo drops entries
     * otherwise; in getBoardDetail, id is the caller's rankId and the other fields may be empty
     * strings.
     */
    data class BoardInfo(val id: String, val title: String, val description: String, val coverImg: String)
    /**
     * The title is one of three fixed labels set in getLeaderboards, and boards is never empty
     * there.
     */
    data class BoardCategory(val title: String, val boards: List<BoardInfo>)
    /**
     * songs can be empty when the reply has a songs array but every entry is dropped.
     */
    data class BoardDetail(val info: BoardInfo, val songs: List<KgSearchLoader.Song>)

    /**
     * 获取排行榜总览
     */
    suspend fun getLeaderboards(): List<BoardCategory> = withContext(Dispatchers.IO) {
        try {
            val urlStr = "https://mobilecdnbj.kugou.com/api/v5/rank/list?version=2394&iscorrection=1&highlight=em&plat=0&pagesize=100&page=1&sver=2&with_res_tag=0"
            val conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "Android712-AndroidPhone-11451-376-0-FeeCacheUpdate-wifi")
            // A non-200 reply returns before the body is read, so no JSON parsing is attempted.
            if (conn.responseCode != 200) {
                ApiLogger.log("排行榜", "获取总览", false, "HTTP ${conn.responseCode}")
                return@withContext emptyList()
            }
            val resp = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(resp)
            // A reply with no status field defaults to 0 and is treated as a failure; only 1
            // passes.
            if (root.optInt("status", 0) != 1) {
                ApiLogger.log("排行榜", "获取总览", false, "HTTP ${conn.responseCode}")
                return@withContext emptyList()
            }
            val data = root.optJSONObject("data")
            if (data == null) return@withContext emptyList()
            val infoArr = data.optJSONArray("info")
            if (infoArr == null) return@withContext emptyList()
            val categories = mutableListOf<BoardCategory>()
            val officialBoards = mutableListOf<BoardInfo>()
            val genreBoards = mutableListOf<BoardInfo>()
            val specialBoards = mutableListOf<BoardInfo>()
            // Entries that are not objects, or that parseBoardInfo rejects, are skipped without
            // affecting the rest.
            for (j in 0 until infoArr.length()) {
                val boardObj = infoArr.optJSONObject(j) ?: continue
                val board = parseBoardInfo(boardObj) ?: continue
                // A missing classify reads as 0. For example, 1 and 2 go to the official list and
                // 3 and 5 go to the genre list. Everything else, including 4, 0 and any unknown
                // value, lands in the special list.
                val classify = boardObj.optInt("classify", 0)
                when (classify) {
                    1, 2 -> officialBoards.add(board)
                    3, 5 -> genreBoards.add(board)
                    4 -> specialBoards.add(board)
                    else -> specialBoards.add(board)
                }
            }
            // Only add non-empty categories
            if (officialBoards.isNotEmpty()) categories.add(BoardCategory("官方榜", officialBoards))
            // Categories are added in a fixed order: official, genre, then special.
            if (genreBoards.isNotEmpty()) categories.add(BoardCategory("曲风榜", genreBoards))
            if (specialBoards.isNotEmpty()) categories.add(BoardCategory("特色榜", specialBoards))
            ApiLogger.log("排行榜", "获取总览", true, "成功: ${categories.size} 个分类")
            categories
        } catch (e: Exception) {
            ApiLogger.log("排行榜", "获取总览", false, "异常: ${e::class.simpleName} - ${e.message}")
            emptyList()
        }
    }

    /**
     * 获取排行榜详情——返回歌曲列表
     */
    suspend fun getBoardDetail(rankId: String): BoardDetail? = withContext(Dispatchers.IO) {
        // Declared outside the try so the finally block can disconnect even when an exception is
        // thrown after the connection opens.
        var conn: HttpURLConnection? = null
        try {
            // Only the first page of the chart is requested.
            val urlStr = "https://pubsongscdn.kugou.com/rank/info?rankid=${rankId}&page=1&ranktype=1&with_res_tag=1"
            conn = URL(urlStr).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000
            conn.setRequestProperty("User-Agent", "Android712-AndroidPhone-11451-376-0-FeeCacheUpdate-wifi")
            if (conn.responseCode != 200) {
                ApiLogger.log("排行榜详情", "rankId=$rankId", false, "HTTP ${conn.responseCode}")
                return@withContext null
            }
            val resp = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(resp)
            if (root.optInt("status", 0) != 1) {
                ApiLogger.log("排行榜详情", "rankId=$rankId", false, "status != 1")
                return@withContext null
            }
            val data = root.optJSONObject("data") ?: return@withContext null
            val info = BoardInfo(
                id = rankId,
                title = data.optString("rankname", ""),
                description = data.optString("intro", ""),
                coverImg = data.optString("img", "")
            )
            val songs = mutableListOf<KgSearchLoader.Song>()
            // A missing songs array makes the whole result null, but an empty array still yields a
            // BoardDetail with no songs.
            val songsArr = data.optJSONArray("songs") ?: return@withContext null
            for (j in 0 until songsArr.length()) {
                val songObj = songsArr.optJSONObject(j) ?: continue
                val song = parseSongFromBoard(songObj) ?: continue
                songs.add(song)
            }
            ApiLogger.log("排行榜详情", "rankId=$rankId", true, "成功: ${songs.size} 首歌曲")
            BoardDetail(info, songs)
        } catch (e: Exception) {
            ApiLogger.log("排行榜详情", "rankId=$rankId", false, "异常: ${e::class.simpleName} - ${e.message}")
            null
        } finally {
            conn?.disconnect()
        }
    }

    // ============ Helpers ============

    private fun parseBoardInfo(board: JSONObject): BoardInfo? {
        val id = board.optString("rankid", "")
        val title = board.optString("rankname", "")
        if (id.isEmpty() || title.isEmpty()) return null
        // The "{size}" placeholder is filled with 400; for example, ".../{size}/a.jpg" becomes
        // ".../400/a.jpg", and URLs without it are kept unchanged.
        val coverImg = board.optString("img_url", "").let {
            if (it.contains("{size}")) it.replace("{size}", "400") else it
        }
        return BoardInfo(
            id = id,
            title = title,
            description = board.optString("intro", ""),
            coverImg = coverImg
        )
    }

    /**
     * Returns null when the hash or filename is missing; otherwise every other field falls back to
     * an empty string or 0.
     */
    private fun parseSongFromBoard(songObj: JSONObject): KgSearchLoader.Song? {
        val hash = songObj.optString("hash", "")
        // Songs without a hash or a filename are dropped.
        if (hash.isEmpty()) return null
        val fileNameRaw = songObj.optString("filename", "")
        if (fileNameRaw.isEmpty()) return null
        // The split is made only at the first " - ". "A - B" gives artist "A" and name "B",
        // "A - B - C" gives name "B - C", and a filename with no " - " becomes the whole name
        // with an empty artist.
        val parts = fileNameRaw.split(" - ", limit = 2)
        val artist = if (parts.size > 1) parts[0].trim() else ""
        val name = if (parts.size > 1) parts[1].trim() else fileNameRaw.trim()
        val album = songObj.optString("album_name", "")
        val duration = songObj.optInt("duration", 0)
        // The higher-quality hashes are empty strings when the entry lacks them.
        val hqHash = songObj.optString("320hash", "")
        val sqHash = songObj.optString("sqhash", "")
        // Uses the same "{size}" to 400 substitution as parseBoardInfo, and a missing img gives an
        // empty coverUrl.
        val coverUrl = songObj.optString("img", "").let {
            if (it.isNotEmpty()) {
                if (it.contains("{size}")) it.replace("{size}", "400") else it
            } else ""
        }
        return KgSearchLoader.Song(
            name = name,
            artist = artist,
            album = album,
            coverUrl = coverUrl,
            hash = hash,
            duration = duration,
            hqHash = hqHash,
            sqHash = sqHash
        )
    }
}
