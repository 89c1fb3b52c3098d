/*
 * Renders a rounded settings card, used as lazy-list item content, whose one row toggles the
 * search page's board. The class is itself a composable function of LazyItemScope, so an instance
 * can be passed wherever item content is expected. On each composition, invoke builds the
 * SettingsItem rows from the shared searchBoardEnabled state and draws them. The row's switch
 * calls setSearchBoardEnabled, which writes that same state back and then saves and syncs it, so
 * the switch shows whatever state object the caller provides.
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
import xmkj.ciyuanximusic.ciyuanximeng.util.SearchBoardSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSettingsCloud

/**
 * The context is used only by the local settings store. The MutableState is owned by the caller
 * and shared with it, so other readers of the same state see each toggle.
 */
internal class SearchBoardItemContent(
    private val context: Context,
    private val searchBoardEnabled: MutableState<Boolean>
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
            // The list is rebuilt on every composition. Reading searchBoardEnabled.value here
            // subscribes this Column to the state, so a toggle recomposes the card with the new
            // switchValue.
            val items = listOf(
                SettingsItem(
                    title = "显示搜索榜单",
                    description = "在搜索页显示热搜榜与猜你想搜",
                    hasSwitch = true,
                    switchValue = searchBoardEnabled.value,
                    onSwitchChange = ::setSearchBoardEnabled
                )
            )
            items.forEachIndexed { index, item ->
                val onClick = remember(item) { item.onClick }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = !item.hasSwitch, onClick = { onClick() })
                        .padding(horizontal = 16.dp, vertical = 13.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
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
                    // A row shows either a switch bound to its switchValue and onSwitchChange, or
                    // a trailing arrow icon for click-through rows.
                    if (item.hasSwitch) {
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
                        Icon(
                            painter = IconsEx.ArrowRight(),
                            contentDescription = null,
                            modifier = Modifier.size(18.dp),
                            tint = LightTextMuted
                        )
                    }
                }
                // Dividers go only between rows. With the single item here, lastIndex is 0, so
                // index 0 is not below it and no divider is drawn.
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

    // Updates the screen state, stores the setting locally and syncs it to the cloud.
    private fun setSearchBoardEnabled(enabled: Boolean) {
        // The state is written before the storage and sync calls, so the screen's state changes
        // even if a later call throws.
        searchBoardEnabled.value = enabled
        SearchBoardSettings.setEnabled(context, enabled)
        // The value goes to the cloud under the field name "search_board_enabled", separately from
        // the local store written on the line above.
        UserSettingsCloud.pushField("search_board_enabled", enabled)
    }
}
