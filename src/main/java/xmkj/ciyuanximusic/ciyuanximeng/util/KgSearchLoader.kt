/*
 * Queries the Kugou song_search_v2 endpoint on the IO dispatcher and turns its JSON reply into one
 * page of Song values. search builds the request URL, checks the HTTP status and error_code, then
 * passes data.lists to handleResult. handleResult walks each entry and its Grp children, drops
 * duplicates and hands each survivor to filterData for parsing. Every failure path (blank keyword,
 * non-200 status, nonzero error_code, any exception) returns an empty SearchResult with isEnd
 * true, so callers stop paging. formatDuration is a separate display helper for Song.duration.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * 酷狗搜索加载器
 */
object KgSearchLoader {

    /**
     * 搜索结果数据类
     */
    data class Song(
        val name: String,
        val artist: String,
        val album: String,
        val coverUrl: String,
        val hash: String,
        val duration: Int,           // 时长（秒）
        val hqHash: String = "",
        val sqHash: String = "",
        val id: String = "",
        val localPath: String = "",
        val source: String = "kg",     // 平台标识
        val qualityTags: List<String> = emptyList()
    )

    /**
     * 搜索结果结构体
     */
    data class SearchResult(
        val list: List<Song>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
        val isEnd: Boolean
    )

    /**
     * 搜索
     *
     * 使用 songsearch.kugou.com/song_search_v2 接口
     *
     * @param keyword 搜索关键词
     * @param page 页码，从1开始
     * @param pageSize 每页数量，默认30
     * @return SearchResult 搜索结果
     */
    suspend fun search(
        keyword: String,
        page: Int = 1,
        pageSize: Int = 30
    ): SearchResult {
        /**
         * A blank keyword returns at once without any network call, and page and pageSize are
         * echoed back unchanged.
         */
        if (keyword.isBlank()) {
            return SearchResult(emptyList(), 0, page, pageSize, true)
        }

        return withContext(Dispatchers.IO) {
            try {
                // Form encoding turns spaces into '+' and non-ASCII text into UTF-8 percent
                // escapes.
                val encodedKeyword = URLEncoder.encode(keyword, "UTF-8")
                val url = "https://songsearch.kugou.com/song_search_v2" +
                        "?keyword=$encodedKeyword" +
                        "&page=$page" +
                        "&pagesize=$pageSize" +
                        "&userid=0" +
                        "&clientver=" +
                        "&platform=WebFilter" +
                        "&filter=2" +
                        "&iscorrection=1" +
                        "&privilege_filter=0" +
                        "&area_code=1"

                ApiLogger.log("搜索", url, true, "第 $page 页")

                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "GET"
                conn.setRequestProperty("User-Agent", "KuGou2012-9020-ExpandSearchManager")
                conn.setRequestProperty("Accept", "application/json")

                // Reading responseCode sends the request, and any status other than 200, redirects
                // included, is reported as an empty final page.
                if (conn.responseCode != 200) {
                    ApiLogger.log("搜索", url, false, "HTTP ${conn.responseCode}")
                    return@withContext SearchResult(emptyList(), 0, page, pageSize, true)
                }

                val response = conn.inputStream.bufferedReader().use { it.readText() }
                val root = JSONObject(response)

                // A reply with no error_code defaults to 0 and is treated as success.
                val errorCode = root.optInt("error_code", 0)
                if (errorCode != 0) {
                    ApiLogger.log("搜索", url, false, "error_code=$errorCode")
                    return@withContext SearchResult(emptyList(), 0, page, pageSize, true)
                }

                val data = root.optJSONObject("data")
                val total = data?.optInt("total", 0) ?: 0
                val lists = handleResult(data?.optJSONArray("lists"))
                // For page 3, pageSize 30 and total 75, 3 * 30 = 90 >= 75, so isEnd is true. An
                // empty list also ends paging even when total claims more. That list is counted
                // after duplicates and rejected entries are dropped.
                val isEnd = (page * pageSize >= total) || (lists.isEmpty())

                ApiLogger.log("搜索", url, true, "成功: ${lists.size} 条, 共 $total 条")

                SearchResult(lists, total, page, pageSize, isEnd)

            } catch (e: Exception) {
                // The URL is declared inside try and is not visible here, so an empty string is
                // logged in its place.
                ApiLogger.log("搜索", "", false, "异常: ${e::class.simpleName} - ${e.message}")
                SearchResult(emptyList(), 0, page, pageSize, true)
            }
        }
    }

    /**
     * 处理搜索结果
     *
     * 包含 Grp（合辑数据）中的子条目，按 Audioid + FileHash 去重
     */
    private fun handleResult(lists: JSONArray?): List<Song> {
        val songs = mutableListOf<Song>()
        // A missing lists array yields an empty list rather than null.
        if (lists == null) return songs

        val idSet = mutableSetOf<String>()

        for (i in 0 until lists.length()) {
            val item = lists.getJSONObject(i)
            val id = item.optString("Audioid", "")
            val fileHash = item.optString("FileHash", "")

            // The key joins Audioid and FileHash. It is recorded before filterData runs, so a
            // later copy is skipped even if filterData rejected the first one.
            val key = id + fileHash
            if (key in idSet) continue
            idSet.add(key)

            // 解析搜索结果
            filterData(item)?.let { songs.add(it) }

            // Grp 合辑数据，子条目沿用父条目的 Audioid 去重
            item.optJSONArray("Grp")?.let { grp ->
                for (j in 0 until grp.length()) {
                    val child = grp.getJSONObject(j)
                    // Child keys reuse the parent's Audioid, so a child repeating a FileHash
                    // already seen under that id is dropped. Surviving children are appended right
                    // after their parent.
                    val childKey = id + child.optString("FileHash", "")
                    if (childKey in idSet) continue
                    idSet.add(childKey)
                    filterData(child)?.let { songs.add(it) }
                }
            }
        }

        return songs
    }

    /**
     * 解析单条搜索结果
     */
    private fun filterData(rawData: JSONObject): Song? {
        val songName = rawData.optString("SongName", "")
        val fileHash = rawData.optString("FileHash", "")
        // Entries without a song name or file hash return null, and handleResult leaves them out.
        if (songName.isEmpty() || fileHash.isEmpty()) return null

        val duration = rawData.optInt("Duration", 0)
        val hqHash = rawData.optString("HQFileHash", "")
        val sqHash = rawData.optString("SQFileHash", "")

        // 处理封面
        var coverUrl = rawData.optString("Image", "")
        if (coverUrl.isNotEmpty()) {
            // The "{size}" placeholder is filled with 400 to request a fixed cover size.
            coverUrl = coverUrl.replace("{size}", "400")
        }

        // 获取 Audioid，为空时使用 FileHash
        val id = rawData.optString("Audioid", "").takeIf { it.isNotBlank() } ?: fileHash

        // 获取艺术家
        val singersArray = rawData.optJSONArray("Singers")
        // Only the first singer's name is used, and the artist is empty when Singers is missing or
        // empty.
        val artistName = if (singersArray != null && singersArray.length() > 0) {
            singersArray.getJSONObject(0).optString("name", "")
        } else ""

        // 获取专辑名称
        val albumName = rawData.optString("AlbumName", "")

        // 构建品质标签
        val qualityTags = mutableListOf<String>()
        val fileSize = rawData.optLong("FileSize", 0)
        val hqFileSize = rawData.optLong("HQFileSize", 0)
        val sqFileSize = rawData.optLong("SQFileSize", 0)

        // Tags are added in the order lossless, HQ, standard. The first two count if their size is
        // positive or their hash is present, while standard checks only FileSize. For example,
        // SQFileSize 0 with a non-empty SQFileHash and FileSize 4000000 gives ["无损", "标准"].
        if (sqFileSize > 0 || sqHash.isNotEmpty()) qualityTags.add("无损")
        if (hqFileSize > 0 || hqHash.isNotEmpty()) qualityTags.add("HQ")
        if (fileSize > 0) qualityTags.add("标准")

        // localPath keeps its default, since search results are never local.
        return Song(
            name = songName,
            artist = artistName,
            album = albumName,
            coverUrl = coverUrl,
            hash = fileHash,
            duration = duration,
            hqHash = hqHash,
            sqHash = sqHash,
            id = id,
            source = "kg",
            qualityTags = qualityTags
        )
    }

    /**
     * 格式化时长
     * @param seconds 秒
     * @return "03:58" 这样的格式
     */
    fun formatDuration(seconds: Int): String {
        // Integer division and remainder split the seconds, so 238 gives 3 and 58, which prints as
        // "03:58". Minutes above 99 simply print with more digits.
        val min = seconds / 60
        val sec = seconds % 60
        return String.format("%02d:%02d", min, sec)
    }
}
