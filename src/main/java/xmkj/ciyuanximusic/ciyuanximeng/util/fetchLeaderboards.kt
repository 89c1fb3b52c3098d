package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

suspend fun fetchLeaderboards(): List<KwMusicSource.BoardCategory> {
    // pn=1 and rn=10 request only the first page of ten playlists.
    val urlStr = "http://www.kuwo.cn/api/www/playlist/getList?cat=全部&pn=1&rn=10&httpsStatus=1"
    return try {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            KwMusicSource.applyKuwoHeaders(this, "https://www.kuwo.cn/")
        }

        if (conn.responseCode == 200) {
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val root = JSONObject(body)
            if (root.optInt("code", -1) == 200) {
                val data = root.optJSONObject("data") ?: return emptyList()
                // Missing "data" or "list" returns empty without logging.
                val list = data.optJSONArray("list") ?: return emptyList()

                val boards = mutableListOf<KwMusicSource.BoardInfo>()
                for (i in 0 until list.length()) {
                    // A non-object element throws, and the catch returns an empty list for the
                    // whole call.
                    val item = list.getJSONObject(i)
                    // Unlike songs, boards are kept even when pid or name is empty.
                    boards.add(KwMusicSource.BoardInfo(
                        id = item.optString("pid", ""),
                        title = item.optString("name", ""),
                        description = item.optString("intro", ""),
                        coverImg = item.optString("img", "")
                    ))
                }
                // Every board goes into one fixed category, so success returns exactly one element
                // and is not logged.
                listOf(KwMusicSource.BoardCategory(
                    title = "酷我榜单",
                    boards = boards
                ))
            } else {
                ApiLogger.log("酷我排行榜", urlStr, false, "HTTP ${conn.responseCode}")
                emptyList()
            }
        } else {
            ApiLogger.log("酷我排行榜", urlStr, false, "HTTP ${conn.responseCode}")
            emptyList()
        }
    } catch (e: Exception) {
        ApiLogger.log("酷我排行榜", "", false, "异常: ${e::class.simpleName} - ${e.message}")
        emptyList()
    }
}
