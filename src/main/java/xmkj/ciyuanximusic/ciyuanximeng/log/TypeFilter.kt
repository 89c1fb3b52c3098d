/*
 * Log type choices; every tag repeats its label except ALL's empty one.
 */
package xmkj.ciyuanximusic.ciyuanximeng.log

enum class TypeFilter(val label: String, val tag: String) {
    ALL("全部", ""),
    SEARCH("搜索", "搜索"),
    PLAY_URL("播放URL", "播放URL"),
    LYRIC("歌词", "歌词"),
    COVER("封面", "封面"),
    OTHER("其他", "其他")
}
