package xmkj.ciyuanximusic.ciyuanximeng.util

/**
 * 酷狗热搜；任何失败都返回空列表。
 */
object KgHotSearchLoader {

    suspend fun getHotSearch(): List<String> {
        val url = "http://mobilecdnbj.kugou.com/api/v3/search/hot?format=json&plat=0&count=30"
        val root = fetchSourceJson("酷狗热搜", url, "Android712-AndroidPhone-11451-376-0-FeeCacheUpdate-wifi")
        val info = root?.takeIf { it.optInt("status", 0) == 1 }?.optJSONObject("data")?.optJSONArray("info")
        val words = (0 until (info?.length() ?: 0)).mapNotNull { info?.optJSONObject(it)?.optString("keyword", "")?.trim()?.ifEmpty { null } }
        if (info != null) ApiLogger.log("酷狗热搜", url, true, "成功: ${words.size} 条")
        return words
    }
}
