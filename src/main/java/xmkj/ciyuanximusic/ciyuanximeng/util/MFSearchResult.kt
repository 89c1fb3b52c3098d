/*
 * Wraps song results with an isEnd flag, which defaults to true alongside empty data.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

data class MFSearchResult(
    val isEnd: Boolean = true,
    val data: List<MFSong> = emptyList()
)
