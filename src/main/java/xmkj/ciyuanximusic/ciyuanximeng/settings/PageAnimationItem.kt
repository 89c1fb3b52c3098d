/*
 * Draws a rounded settings card whose only row toggles page animations, bound to a caller-owned
 * boolean state. Reading that state during composition drives the switch. Flipping the switch
 * writes the new value back to the same state, stores it through PageAnimationSettings, then
 * pushes it with UserSettingsCloud. Rows come from a list of SettingsItem; a row shows either a
 * switch or an arrow icon, with dividers between rows.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSettingsCloud

@Composable
internal fun LazyItemScope.SettingsScreenItemContent(
    context: Context,
    pageAnimationEnabled: MutableState<Boolean>,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)),
    ) {
        // Reading the state's value here subscribes this composition to it, so each toggle
        // recomposes the card with the new switch position.
        val animEnabled = pageAnimationEnabled.value
        // Keyed only on context, so the same callback instance is kept across recompositions while
        // the context stays the same.
        val onPageAnimChanged = remember(context) {
            { v: Boolean ->
                // Update the UI state, persist locally and sync the setting to the cloud
                pageAnimationEnabled.value = v
                // The local write happens before the cloud push, so the stored value is updated
                // whatever that push does.
                PageAnimationSettings.setEnabled(context, v)
                UserSettingsCloud.pushField("page_animation_enabled", v)
            }
        }
        // The single entry is built with the switch flag set to true, so its row renders a Switch
        // and not the arrow icon.
        val items = listOf(
            SettingsItem("页面动画", "关闭后将取消所有页面切换与卡片动画", true, animEnabled, onPageAnimChanged),
        )
        items.forEachIndexed { index, item ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = !item.hasSwitch, onClick = remember(item) { { item.onClick() } })
                    .padding(horizontal = 16.dp, vertical = 13.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f takes all width left over, pushing the switch or arrow to the right
                // edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        item.title,
                        color = LightTextPrimary,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = FontFamily.Default,
                    )
                    Text(item.description, color = LightTextSecondary, fontSize = 11.sp, fontFamily = FontFamily.Default)
                }
                if (item.hasSwitch) {
                    // Fixed at 40 by 24 dp, with white thumbs in both states and only the track
                    // color marking on or off.
                    Switch(
                        checked = item.switchValue,
                        onCheckedChange = item.onSwitchChange,
                        modifier = Modifier.size(40.dp, 24.dp),
                        thumbContent = null,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = Color.White,
                            checkedTrackColor = LightAccent,
                            uncheckedThumbColor = Color.White,
                            uncheckedTrackColor = LightTextMuted.copy(alpha = 0.3f),
                        ),
                    )
                } else {
                    Icon(IconsEx.ArrowRight(), null, Modifier.size(18.dp), tint = LightTextMuted)
                }
            }
            // Dividers go only between rows: with this one-item list lastIndex is 0, so none is
            // drawn.
            if (index < items.lastIndex) {
                HorizontalDivider(Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = LightBorder)
            }
        }
    }
}
