/*
 * Pairs a board's MFBoardInfo with its songs, which default to empty.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

data class MFBoardDetail(
    val info: MFBoardInfo,
    val songs: List<MFSong> = emptyList()
)
