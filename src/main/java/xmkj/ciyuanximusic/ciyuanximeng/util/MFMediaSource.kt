/*
 * Holds a media URL, its request headers and a nullable user agent.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

data class MFMediaSource(
    val url: String = "",
    val headers: Map<String, String> = emptyMap(),
    val userAgent: String? = null
)
