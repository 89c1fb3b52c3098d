/*
 * Holds raw lyric text and KgLyricLoader.LyricLine entries, both defaulting to empty.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

data class MFLyricInfo(
    val rawLrc: String = "",
    val lyric: List<KgLyricLoader.LyricLine> = emptyList()
)
