/*
 * Holds one cache category's key, display text and size in bytes.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

internal data class CacheCategory(
    val key: String,
    val title: String,
    val description: String,
    val sizeBytes: Long,
)
