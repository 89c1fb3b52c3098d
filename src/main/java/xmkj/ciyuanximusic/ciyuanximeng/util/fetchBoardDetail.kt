/*
 * Fetches one Kuwo playlist by its id and builds a BoardDetail from the JSON: the playlist's own
 * fields become the BoardInfo, and each entry of "musicList" becomes a Song. The request carries
 * the Kuwo headers, and the result is used only when both the HTTP status and the body's "code"
 * are 200. Each outcome is reported through ApiLogger.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Returns null on a non-200 status, a non-200 body code, a missing "data" object or any exception.
 * An empty song list still gives a non-null result.
 */
suspend fun fetchBoardDetail(rankId: String): KwMusicSource.BoardDetail? {
    val urlStr = "http://www.kuwo.cn/api/www/playlist/playListInfo?pid=$rankId&httpsStatus=1"
    return try {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            KwMusicSource.applyKuwoHeaders(this, "https://www.kuwo.cn/")
        }

        // Reading responseCode sends the request, so the headers must be set in the apply block
        // before this line.
        if (conn.responseCode == 200) {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            // With a default of -1, a missing or non-numeric "code" counts as a failure.
            if (root.optInt("code", -1) == 200) {
                val data = root.optJSONObject("data") ?: return null
                val info = KwMusicSource.BoardInfo(
                    id = data.optString("pid", ""),
                    title = data.optString("name", ""),
                    description = data.optString("intro", ""),
                    coverImg = data.optString("img", "")
                )

                val songs = mutableListOf<KwMusicSource.Song>()
                // A missing "musicList" still returns the header info, with an empty song list
                // rather than null.
                val musicList = data.optJSONArray("musicList") ?: return KwMusicSource.BoardDetail(info, songs)

                for (j in 0 until musicList.length()) {
                    val item = musicList.getJSONObject(j)
                    val name = item.optString("name", "")
                    val rid = item.optString("rid", "")
                    // Entries with an empty name or rid are skipped; for example, name "A" with
                    // rid "" is dropped. getJSONObject throws if an entry is not an object, and
                    // the outer catch then turns the whole call into null.
                    if (name.isNotEmpty() && rid.isNotEmpty()) {
                        // rid fills both hash and id, and every song gets the single quality "标准".
                        songs.add(KwMusicSource.Song(
                            name = name,
                            artist = item.optString("artist", ""),
                            album = item.optString("album", ""),
                            coverUrl = item.optString("cover", ""),
                            hash = rid,
                            duration = item.optInt("duration", 0),
                            id = rid,
                            source = "kw",
                            qualityTags = listOf("标准")
                        ))
                    }
                }
                // The count logged here is only the songs that were kept, not the length of
                // musicList.
                ApiLogger.log("酷我榜单详情", urlStr, true, "成功: ${songs.size} 首")
                KwMusicSource.BoardDetail(info, songs)
            } else {
                ApiLogger.log("酷我榜单详情", urlStr, false, "HTTP ${conn.responseCode}")
                null
            }
        } else {
            ApiLogger.log("酷我榜单详情", urlStr, false, "HTTP ${conn.responseCode}")
            null
        }
    } catch (e: Exception) {
        ApiLogger.log("酷我榜单详情", "", false, "异常: ${e::class.simpleName} - ${e.message}")
        null
    }
}
