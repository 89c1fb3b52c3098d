package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.URLEncoder

/**
 * 咪咕搜索。hash 存 copyrightId（播放与歌词用它），id 存歌曲 id。
 */
object MgSearchLoader {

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
        val source: String = "mg",
        val qualityTags: List<String> = emptyList()
    )

    data class SearchResult(val list: List<Song>, val total: Int, val page: Int, val pageSize: Int, val isEnd: Boolean)

    /**
     * Like the other loaders, failures give an empty, ended page. A page shorter than pageSize is
     * the last one.
     */
    suspend fun search(keyword: String, page: Int = 1, pageSize: Int = 30): SearchResult {
        if (keyword.isBlank()) return SearchResult(emptyList(), 0, page, pageSize, true)
        val url = "https://m.music.migu.cn/migu/remoting/scr_search_tag?rows=$pageSize&type=2&keyword=${URLEncoder.encode(keyword, "UTF-8")}&pgc=$page"
        val root = fetchSourceJson("搜索(MG)", url, "Mozilla/5.0 (Linux; Android 12; Pixel 6) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36", "https://m.music.migu.cn/")
            ?: return SearchResult(emptyList(), 0, page, pageSize, true)
        val musics = root.optJSONArray("musics")
        val songs = (0 until (musics?.length() ?: 0)).mapNotNull { i ->
            val item = musics?.optJSONObject(i) ?: return@mapNotNull null
            val name = item.optString("songName", "")
            val copyrightId = item.optString("copyrightId", "")
            if (name.isBlank() || copyrightId.isBlank()) null
            else Song(name, item.optString("singerName", ""), item.optString("albumName", ""), item.optString("cover", ""),
                copyrightId, 0, id = item.optString("id", ""))
        }
        ApiLogger.log("搜索(MG)", url, true, "成功: ${songs.size} 条")
        return SearchResult(songs, root.optInt("pgt", songs.size), page, pageSize, (musics?.length() ?: 0) < pageSize)
    }
}
