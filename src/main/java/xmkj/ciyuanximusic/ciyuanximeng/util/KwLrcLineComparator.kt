/*
 * Orders KgLyricLoader lyric lines by their time value, earliest first, for sorting.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

class KwLrcLineComparator : Comparator<KgLyricLoader.LyricLine> {
    override fun compare(a: KgLyricLoader.LyricLine, b: KgLyricLoader.LyricLine) =
        compareValues(a.time, b.time)
}
