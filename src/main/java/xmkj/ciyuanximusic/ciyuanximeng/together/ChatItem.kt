/*
 * Immutable chat entry with sender details, role, text content and an isSystem flag.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

internal data class ChatItem(
    val id: Long,
    val ciyuanxiId: String,
    val nickname: String,
    val avatarUrl: String,
    val role: String,
    val content: String,
    val isSystem: Boolean,
    val ts: Long
)
