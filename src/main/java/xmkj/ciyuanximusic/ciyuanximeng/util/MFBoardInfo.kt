/*
 * Holds a board's id and title; description and cover default to empty.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

data class MFBoardInfo(
    val id: String,
    val title: String,
    val description: String = "",
    val coverImg: String = ""
)
