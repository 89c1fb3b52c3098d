/*
 * Loads playlist data from a remote JSON-over-HTTP service and maps it into PlaylistInfo,
 * PlaylistDetail and KgSearchLoader.Song values. getPlaylistTags returns a fixed tag list,
 * getPlaylistsByTag fetches one page of playlist summaries with a GET, and getPlaylistDetail POSTs
 * a JSON body for one playlist id and returns its info together with its songs. Both network
 * methods run on Dispatchers.IO, log their outcome through ApiLogger, and turn failures into an
 * empty list or null instead of throwing. The private parsers drop entries that lack required
 * keys, so results can be shorter than the server's arrays.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object KgPlaylistLoader {

    /**
     * One selectable category: id is a short key, name is the display label, and tid is a separate
     * numeric string kept alongside them.
     */
    data class PlaylistTag(
        val id: String,
        val name: String,
        val tid: String
    )

    // 获取歌单标签列表
    suspend fun getPlaylistTags(): List<PlaylistTag> {
        /**
         * Built from constants with no network call, so it never fails and always yields these
         * five tags in this order.
         */
        return listOf(
            PlaylistTag("recommend", "推荐", "5"),
            PlaylistTag("hot", "最热", "6"),
            PlaylistTag("new", "最新", "7"),
            PlaylistTag("hot_collect", "热藏", "3"),
            PlaylistTag("rise", "飙升", "8")
        )
    }

    /**
     * total is the server's songcount, or 0 when that key is missing.
     */
    data class PlaylistInfo(
        val id: String,
        val name: String,
        val img: String,
        val author: String,
        val total: Int
    )

    data class PlaylistDetail(
        val info: PlaylistInfo,
        val songs: List<KgSearchLoader.Song>
    )

    /**
     * page and pageSize go directly into the query string, so page=2 with the default pageSize=30
     * asks for the second block of 30 playlists.
     */
    suspend fun getPlaylistsByTag(tagId: String, page: Int = 1, pageSize: Int = 30): List<PlaylistInfo> = withContext(Dispatchers.IO) {
        try {
            val url = "http://c.kugou.com/api/v3/special/getSpecial?is_publish=1&appid=1005&clientver=20000&type=1&global_collection=1&pagesize=$pageSize&page=$page"
            val conn = java.net.URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 8000
            conn.readTimeout = 8000

            // A non-200 reply and a 200 reply whose status is not 1 both fall through to the
            // failure log below, which then prints the HTTP code even when it was 200.
            if (conn.responseCode == 200) {
                val resp = conn.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(resp)

                if (json.optInt("status", 0) == 1) {
                    // A missing data object or lists array returns an empty list without writing
                    // any log entry.
                    val data = json.optJSONObject("data") ?: return@withContext emptyList()
                    val lists = data.optJSONArray("lists") ?: return@withContext emptyList()
                    val result = mutableListOf<PlaylistInfo>()

                    for (i in 0 until lists.length()) {
                        // Array entries that are not JSON objects, or that fail parsing, are
                        // skipped rather than ending the loop.
                        val item = lists.optJSONObject(i) ?: continue
                        parsePlaylistInfo(item)?.let { result.add(it) }
                    }

                    ApiLogger.log("歌单列表", "tag=$tagId", true, "成功: ${result.size} 个歌单")
                    return@withContext result
                }
            }

            ApiLogger.log("歌单列表", "tag=$tagId", false, "HTTP ${conn.responseCode}")
            emptyList()
        } catch (e: Exception) {
            ApiLogger.log("歌单列表", "tag=$tagId", false, "异常: ${e::class.simpleName} - ${e.message}")
            emptyList()
        }
    }

    /**
     * Returns null unless both specialid and specialname are non-empty; every other field falls
     * back to an empty string or 0.
     */
    private fun parsePlaylistInfo(item: JSONObject): PlaylistInfo? {
        val id = item.optString("specialid", "")
        val name = item.optString("specialname", "")
        if (id.isEmpty() || name.isEmpty()) return null

        return PlaylistInfo(
            id = id,
            name = name,
            img = item.optString("img", ""),
            author = item.optString("username", ""),
            total = item.optInt("songcount", 0)
        )
    }

    suspend fun getPlaylistDetail(specialId: String): PlaylistDetail? = withContext(Dispatchers.IO) {
        try {
            // Paging parameters sit inside the nested data object; page 1 with pagesize 10000 asks
            // for the whole track list in a single call.
            val rqBody = org.json.JSONObject().apply {
                put("appid", 1001)
                put("clientver", 9020)
                put("mid", "YOUR_KG_MID")
                put("clienttime", System.currentTimeMillis())
                put("key", "YOUR_KG_KEY")
                put("data", org.json.JSONObject().apply {
                    put("id", specialId)
                    put("type", 2)
                    put("page", 1)
                    put("pagesize", 10000)
                })
            }

            val url = java.net.URL("http://www2.kugou.kugou.com/apps/kucodeAndShare/app/")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            // Must be set before outputStream is used, or the connection refuses to accept a
            // request body.
            conn.doOutput = true

            conn.setRequestProperty("KG-RC", "1")
            conn.setRequestProperty("KG-THash", "network_super_call.cpp:3676261689:379")
            conn.setRequestProperty("User-Agent", "")
            conn.setRequestProperty("Content-Type", "application/json")

            // use closes the writer, which flushes the JSON body before responseCode is read and
            // the reply is awaited.
            java.io.OutputStreamWriter(conn.outputStream).use { it.write(rqBody.toString()) }

            val responseCode = conn.responseCode
            if (responseCode != 200) {
                ApiLogger.log("歌单详情", "specialId=$specialId", false, "HTTP $responseCode")
                return@withContext null
            }

            val resp = conn.inputStream.bufferedReader().use { it.readText() }
            val json = org.json.JSONObject(resp)

            if (json.optInt("status", 0) != 1) {
                ApiLogger.log("歌单详情", "specialId=$specialId", false, "status != 1")
                return@withContext null
            }

            // If any of data, info or list is absent the result is null, and no log entry is
            // written for that case.
            val data = json.optJSONObject("data") ?: return@withContext null
            val info = data.optJSONObject("info") ?: return@withContext null
            val list = data.optJSONArray("list") ?: return@withContext null

            // The id comes from the caller's argument, not from the response, so it matches what
            // was requested.
            val playlistInfo = PlaylistInfo(
                id = specialId,
                name = info.optString("specialname", ""),
                img = info.optString("img", ""),
                author = info.optString("username", ""),
                total = info.optInt("songcount", 0)
            )

            val songs = mutableListOf<KgSearchLoader.Song>()
            for (i in 0 until list.length()) {
                val songObj = list.optJSONObject(i) ?: continue
                parseSongFromPlaylist(songObj)?.let { songs.add(it) }
            }

            ApiLogger.log("歌单详情", "specialId=$specialId", true, "成功: ${songs.size} 首歌曲")
            return@withContext PlaylistDetail(playlistInfo, songs)

        } catch (e: Exception) {
            ApiLogger.log("歌单详情", "specialId=$specialId", false, "异常: ${e::class.simpleName} - ${e.message}")
            null
        }
    }

    private fun parseSongFromPlaylist(songObj: JSONObject): KgSearchLoader.Song? {
        // hash is required and is reused below as the song's id, so duplicate hashes give
        // duplicate ids.
        val hash = songObj.optString("hash", "")
        val filename = songObj.optString("filename", "")
        if (hash.isEmpty() || filename.isEmpty()) return null

        // "Artist - Title" gives artist "Artist" and title "Title"; the split is made only at the
        // first " - ", so "A - B - C" yields title "B - C". With no dash, artist is empty and the whole
        // filename is the title.
        val parts = filename.split(" - ", limit = 2)
        val artist = if (parts.size > 1) parts[0].trim() else ""
        val title = if (parts.size > 1) parts[1].trim() else filename.trim()
        val album = songObj.optString("album_name", "")
        val albumId = songObj.optString("album_id", "")
        val duration = songObj.optInt("timelength", 0)
        // Higher-quality hashes are optional and stay empty strings when the entry lacks them.
        val hqHash = songObj.optString("320hash", "")
        val sqHash = songObj.optString("sqhash", "")
        var cover = songObj.optString("cover", "")

        // A template such as "img/{size}/a.jpg" becomes "img/400/a.jpg"; covers without the
        // placeholder pass through unchanged.
        if (cover.isNotEmpty() && cover.contains("{size}")) {
            cover = cover.replace("{size}", "400")
        }

        return KgSearchLoader.Song(
            name = title,
            artist = artist,
            album = album,
            coverUrl = cover,
            hash = hash,
            duration = duration,
            hqHash = hqHash,
            sqHash = sqHash,
            id = hash
        )
    }
}
