/*
 * Renders a rounded settings card, inside a lazy list item, with one row that toggles chat
 * new-message notifications. The on/off value lives in the MutableState the caller passes in, so
 * the caller and this card share it. The same value is saved through ChatNotificationSettings
 * using the given Context. Because the state is read during composition, any change to it redraws
 * the switch.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatNotificationSettings

/**
 * 聊天新消息通知设置 Item
 *
 * 开关状态写入 chatNotificationEnabled，并通过 ChatNotificationSettings 保存。
 */
class ChatNotificationItem(
    private val context: Context,
    private val chatNotificationEnabled: MutableState<Boolean>,
) {

    /**
     * As an extension on LazyItemScope, Content can only be called from inside a lazy list item
     * block.
     */
    @Composable
    fun androidx.compose.foundation.lazy.LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(LightCard)
                .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // Reading value here subscribes this composition to the state. When the toggle lambda
            // writes it, the card recomposes with the new checked value.
            val enabled = chatNotificationEnabled.value
            val items = listOf(
                SettingsItem(
                    "聊天新消息通知", "后台时收到新消息提醒到通知栏", true, enabled,
                    { chatNotificationEnabled.value = it
                        // The shared state is updated before the value is saved, so the switch
                        // flips in the UI as soon as it is toggled.
                        ChatNotificationSettings.setEnabled(context, it) }
                ),
            )
            // Rows whose item has a switch turn off the row-wide click, so only the Switch itself
            // changes the value. Rows without a switch call onClick when tapped anywhere.
            items.forEachIndexed { i, item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !item.hasSwitch) { item.onClick() }
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the title and description all the width left over, which
                    // pushes the switch or arrow to the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(item.title, color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default)
                        Text(item.description, color = LightTextSecondary, fontSize = 11.sp, fontFamily = FontFamily.Default)
                    }
                    if (item.hasSwitch) {
                        // The Switch is fixed at 40x24dp. Its thumb is white in both states. The
                        // track uses the accent colour when on and the muted colour at 30% alpha
                        // when off.
                        Switch(
                            checked = item.switchValue,
                            onCheckedChange = item.onSwitchChange,
                            modifier = Modifier.size(40.dp, 24.dp),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = LightAccent,
                                uncheckedThumbColor = Color.White,
                                uncheckedTrackColor = LightTextMuted.copy(alpha = 0.3f)
                            )
                        )
                    } else {
                        // Rows without a switch show a muted arrow icon, which has no content
                        // description.
                        Icon(
                            IconsEx.ArrowRight(),
                            null,
                            modifier = Modifier.size(18.dp),
                            tint = LightTextMuted
                        )
                    }
                }
                // Dividers appear only between rows. With the single item here, lastIndex is 0, so
                // no divider is drawn.
                if (i < items.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 16.dp),
                        thickness = 0.5.dp,
                        color = LightBorder
                    )
                }
            }
        }
    }
}
