/*
 * Holds one sound effect entry as an immutable data class; callers must supply only name, subtitle
 * and icon, since every other field has a default.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.ui.graphics.Color

data class SoundEffect(
    val name: String,
    val subtitle: String,
    val desc: String = "",
    val icon: String,
    val isFree: Boolean = false,
    val tag: String = "",
    val category: String = "精选",
    val accentColor: Color = DreamPurple
)
