package xmkj.ciyuanximusic.ciyuanximeng.util

/**
 * 酷狗播放地址加载器
 */
object KgPlayUrlLoader {

    enum class Quality { LOW, STANDARD, HIGH, SUPER }

    /**
     * The quality picks the file hash: STANDARD the 320k hash, HIGH and SUPER the lossless one,
     * each falling back to a lower one the song has. id is not needed by the request.
     */
    suspend fun getPlayUrl(id: String, hash: String, hqHash: String, sqHash: String, quality: Quality): String? {
        val fileHash = when (quality) {
            Quality.LOW -> hash
            Quality.STANDARD -> hqHash.ifBlank { hash }
            Quality.HIGH, Quality.SUPER -> sqHash.ifBlank { hqHash }.ifBlank { hash }
        }
        if (fileHash.isBlank()) return null
        val url = "http://m.kugou.com/app/i/getSongInfo.php?cmd=playInfo&hash=$fileHash"
        val root = fetchSourceJson("播放链接", url, "KuGou2012-9020-ExpandSearchManager") ?: return null
        val playUrl = root.optString("url", "").takeIf { it.startsWith("http") }
        ApiLogger.log("播放链接", url, playUrl != null, if (playUrl != null) "获取成功" else "无播放地址")
        return playUrl
    }
}
