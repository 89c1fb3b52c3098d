/*
 * Bundles an icon, title, subtitle and click callback that together describe one tappable entry.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

data class EntryItem(
    val icon            : androidx.compose.ui.graphics.vector.ImageVector,
    val title           : String,
    val subtitle        : String,
    val onClick         : () -> Unit
)
