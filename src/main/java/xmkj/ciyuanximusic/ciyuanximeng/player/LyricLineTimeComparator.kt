/*
 * Orders lyric lines by ascending time using compareValues; lines with equal times compare as 0.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import java.util.Comparator

import xmkj.ciyuanximusic.ciyuanximeng.util.KgLyricLoader

/**
 * 按时间先后排序歌词行
 */
internal class LyricLineTimeComparator : Comparator<KgLyricLoader.LyricLine> {
    override fun compare(a: KgLyricLoader.LyricLine, b: KgLyricLoader.LyricLine): Int =
        compareValues(a.time, b.time)
}
