/*
 * Renders the settings card: one rounded column of six rows, each with a title, a one-line
 * description and a trailing control. Toggle state lives in MutableState objects owned by the
 * caller. Each row's description and switch value are read from that state on every composition,
 * and the row callbacks write back to it. Three toggles then also store the value locally and send
 * it to UserSettingsCloud. Rows that open something set a caller-owned flag, and the caller
 * decides what to show in response.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.BluetoothLyricSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.SleepTimerManager
import xmkj.ciyuanximusic.ciyuanximeng.util.StartupPlaySettings
import xmkj.ciyuanximusic.ciyuanximeng.util.StreamCacheSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSettingsCloud

/**
 * Implements a composable function type taking LazyItemScope, so an instance can be passed
 * wherever lazy-list item content is expected. It keeps no state of its own; every flag it reads
 * or writes is a MutableState supplied by the caller.
 */
internal class SettingsItemsContent(
    private val defaultQualityName: String,
    private val context: android.content.Context,
    private val showQualityPicker: MutableState<Boolean>,
    private val bgPlayEnabled: MutableState<Boolean>,
    private val streamCacheEnabled: MutableState<Boolean>,
    private val startupPlayEnabled: MutableState<Boolean>,
    private val bluetoothLyricEnabled: MutableState<Boolean>,
    private val showSleepTimerSheet: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(LightCard)
                .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            val bgPlayDesc = "申请电池无限制以保持后台播放"
            val streamCacheDesc = "播放时自动下载低音质到本地"
            // The checks run in a fixed order, so a running timer shows its remaining time even
            // when the user is logged out or background play is off. Only when no timer is running
            // does the text explain which requirement is missing.
            val sleepTimerDesc =
                if (SleepTimerManager.isActive) "剩余 ${SleepTimerManager.formatRemaining()}"
                else if (!UserSession.isLoggedIn) "登录后可用"
                else if (!bgPlayEnabled.value) "开启后台播放后可用"
                else "到时自动暂停播放"
            val startupPlayDesc = "开机自启仅恢复播放链接不发声"

            // remember gives the lambda a stable identity across recompositions; it only raises
            // the flag and leaves showing the picker to the caller.
            val qualityClick: () -> Unit = remember { { showQualityPicker.value = true } }
            // Only the off path writes bgPlayEnabled. The on path never sets it to true here, so
            // the switch stays off until something else updates that state.
            val bgPlayChange: (Boolean) -> Unit = remember(context) {
                { enabled: Boolean ->
                    // Turning on goes through the battery optimization exemption request
                    if (enabled) {
                        requestBatteryOptimizationExemption(context)
                    } else {
                        bgPlayEnabled.value = false
                    }
                }
            }
            // Each toggle below follows the same order: update the on-screen state, store the
            // value locally, then push the same boolean to the cloud under its field name. The
            // switch flips right away, whatever happens to the cloud push.
            val streamCacheChange: (Boolean) -> Unit = remember(context) {
                { enabled: Boolean ->
                    streamCacheEnabled.value = enabled
                    StreamCacheSettings.setEnabled(context, enabled)
                    UserSettingsCloud.pushField("stream_cache_enabled", enabled)
                }
            }
            val startupPlayChange: (Boolean) -> Unit = remember(context) {
                { enabled: Boolean ->
                    startupPlayEnabled.value = enabled
                    StartupPlaySettings.setEnabled(context, enabled)
                    UserSettingsCloud.pushField("startup_play_enabled", enabled)
                }
            }
            val bluetoothLyricChange: (Boolean) -> Unit = remember(context) {
                { enabled: Boolean ->
                    bluetoothLyricEnabled.value = enabled
                    BluetoothLyricSettings.setBluetoothLyricEnabled(context, enabled)
                    UserSettingsCloud.pushField("bluetooth_lyric_enabled", enabled)
                }
            }
            // Applies the same login and background-play checks as sleepTimerDesc, but reports a
            // failure with a transient message instead of opening the sheet. It does not check
            // SleepTimerManager.isActive, so a running timer still opens the sheet once both
            // checks pass.
            val sleepTimerClick: () -> Unit = remember {
                {
                    if (!UserSession.isLoggedIn) {
                        DynamicIslandHost.show("请先登录~")
                    } else if (!bgPlayEnabled.value) {
                        DynamicIslandHost.show("请先开启后台播放~")
                    } else {
                        showSleepTimerSheet.value = true
                    }
                }
            }
            // The list is rebuilt on every composition from the current state values, so a flag
            // change updates the matching row's description and switch. Order here sets the
            // on-screen order.
            val items: List<SettingsItem> = listOf(
                SettingsItem(
                    title = "默认播放音质",
                    description = "当前：${defaultQualityName}",
                    hasSwitch = false,
                    onClick = qualityClick
                ),
                SettingsItem(
                    title = "后台播放",
                    description = bgPlayDesc,
                    hasSwitch = true,
                    switchValue = bgPlayEnabled.value,
                    onSwitchChange = bgPlayChange
                ),
                SettingsItem(
                    title = "边听边下",
                    description = streamCacheDesc,
                    hasSwitch = true,
                    switchValue = streamCacheEnabled.value,
                    onSwitchChange = streamCacheChange
                ),
                SettingsItem(
                    title = "启动播放",
                    description = startupPlayDesc,
                    hasSwitch = true,
                    switchValue = startupPlayEnabled.value,
                    onSwitchChange = startupPlayChange
                ),
                SettingsItem(
                    title = "车载蓝牙歌词",
                    description = "通知栏显示实时歌词，适配车载场景",
                    hasSwitch = true,
                    switchValue = bluetoothLyricEnabled.value,
                    onSwitchChange = bluetoothLyricChange
                ),
                SettingsItem(
                    title = "定时关闭",
                    description = sleepTimerDesc,
                    hasSwitch = false,
                    onClick = sleepTimerClick
                )
            )
            // A plain loop inside the Column, not lazy items, so all six rows are composed
            // together within the single item this class renders.
            for ((index, item) in items.withIndex()) {
                // Wraps item.onClick in a lambda kept by remember and keyed on the item, which
                // gives the Row's clickable modifier a callback to use.
                val onClick = remember(item) { { item.onClick() } }
                // Row clicks are disabled for switch rows, so those rows respond only through the
                // Switch itself and their onClick is never reached from the row.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !item.hasSwitch, onClick = onClick)
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) gives the text column all width the trailing control does not
                    // take, pushing the switch or arrow to the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = item.title,
                            color = LightTextPrimary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium,
                            fontFamily = FontFamily.Default
                        )
                        Text(
                            text = item.description,
                            color = LightTextSecondary,
                            fontSize = 11.sp,
                            fontFamily = FontFamily.Default
                        )
                    }
                    if (item.hasSwitch) {
                        // checked comes straight from the item, so the switch shows whatever the
                        // backing state holds. For background play, tapping it on leaves it off
                        // unless that state later becomes true.
                        Switch(
                            checked = item.switchValue,
                            onCheckedChange = item.onSwitchChange,
                            modifier = Modifier.size(40.dp, 24.dp),
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = androidx.compose.ui.graphics.Color.White,
                                checkedTrackColor = LightAccent,
                                uncheckedThumbColor = androidx.compose.ui.graphics.Color.White,
                                uncheckedTrackColor = LightTextMuted.copy(alpha = 0.3f)
                            )
                        )
                    } else {
                        // Rows without a switch show an arrow, marking them as rows that act on
                        // tap.
                        Icon(
                            painter = IconsEx.ArrowRight(),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = LightTextMuted
                        )
                    }
                }
                // Draws dividers only between rows: with six items lastIndex is 5, so indexes 0 to
                // 4 each get one divider and the last row gets none.
                if (index < items.lastIndex) {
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
