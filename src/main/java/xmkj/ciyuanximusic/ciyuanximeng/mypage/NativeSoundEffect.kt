/*
 * Holds display data for one sound effect, with defaults for description, free flag, tag, category
 * and accent colour.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.ui.graphics.Color

data class NativeSoundEffect(
    val name: String,
    val subtitle: String,
    val desc: String = "",
    val icon: String,
    val isFree: Boolean = false,
    val tag: String = "",
    val category: String = "精选",
    val accentColor: Color = DreamPurple
)
