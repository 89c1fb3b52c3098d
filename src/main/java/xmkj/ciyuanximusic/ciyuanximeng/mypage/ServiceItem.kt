/*
 * One service entry with icon, title and two colours. By default desc is empty and a click does
 * nothing.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class ServiceItem(
    val icon: ImageVector,
    val title: String,
    val desc: String = "",
    val colorA: Color = LightAccent,
    val colorB: Color = AccentGold,
    val onClick: () -> Unit = {}
)
