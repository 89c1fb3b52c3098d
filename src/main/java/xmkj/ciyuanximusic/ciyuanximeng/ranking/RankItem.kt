/*
 * One row of a ranking list, where isMe marks the current user's row.
 */
package xmkj.ciyuanximusic.ciyuanximeng.ranking

data class RankItem(
    val rank: Int,
    val ciyuanxiId: String,
    val nickname: String,
    val avatarUrl: String,
    val listenDuration: Int,
    val uniqueSongsCount: Int,
    val isMe: Boolean
)
