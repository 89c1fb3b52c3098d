/*
 * Holds the current user's own ranking entry, including whether they appear on the list.
 */
package xmkj.ciyuanximusic.ciyuanximeng.ranking

data class MyRanking(
    val rank: Int,
    val nickname: String,
    val avatarUrl: String,
    val listenDuration: Int,
    val uniqueSongsCount: Int,
    val onList: Boolean
)
