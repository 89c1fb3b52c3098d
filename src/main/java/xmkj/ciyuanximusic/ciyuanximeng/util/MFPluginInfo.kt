/*
 * Describes a plugin's platform, version, author and supported search types; all default to empty.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

data class MFPluginInfo(
    val platform: String = "",
    val version: String = "",
    val author: String = "",
    val description: String = "",
    val supportedSearchType: List<String> = emptyList()
)
