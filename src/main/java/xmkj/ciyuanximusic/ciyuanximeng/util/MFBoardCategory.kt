/*
 * Groups board summaries under one heading title, kept in list order.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

data class MFBoardCategory(
    val title: String,
    val boards: List<MFBoardInfo>
)
