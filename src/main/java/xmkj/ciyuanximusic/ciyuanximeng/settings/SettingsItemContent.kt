/*
 * Draws a rounded card of download options inside a lazy list item, with one row per option and
 * the switch state held in MutableState values passed in by the caller. Each toggle writes the new
 * value in a fixed order: first the shared state, then the local download preference through
 * DownloadManagerUtil, then the cloud copy through UserSettingsCloud. The item list is rebuilt on
 * every recomposition, so each switch shows the current state value. All three rows here have
 * switches, so none of them shows the arrow branch.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.util.DownloadManagerUtil
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSettingsCloud

/**
 * The caller owns the three MutableState fields, and writing them triggers recomposition wherever
 * they are read, including this card.
 */
internal class SettingsItemContent(
    private val context: Context,
    private val downloadLyricEnabled: MutableState<Boolean>,
    private val downloadCoverEnabled: MutableState<Boolean>,
    private val downloadArtistEnabled: MutableState<Boolean>
) {
    /**
     * Because this is an extension on LazyItemScope, it can only be called from a lazy list item
     * block, though the body never uses the receiver.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // The clip and the border use the same 18 dp corner shape, so the background and the
        // outline line up at the corners.
        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(
            LightCard
        ).border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))) {
            // Each toggle updates local state, the download preference and the cloud copy
            val items = listOf(SettingsItem(title = "下载歌曲带歌词", description = "歌词嵌入音频文件，不生成独立文件", hasSwitch = true, switchValue = downloadLyricEnabled.value, onSwitchChange = { enabled ->
                downloadLyricEnabled.value = enabled
                DownloadManagerUtil.setIncludeLyric(context, enabled)
                UserSettingsCloud.pushField("download_lyric_enabled", enabled)
            }), SettingsItem(title = "下载歌曲带封面", description = "封面嵌入音频文件，不生成独立文件", hasSwitch = true, switchValue = downloadCoverEnabled.value, onSwitchChange = { enabled ->
                downloadCoverEnabled.value = enabled
                DownloadManagerUtil.setIncludeCover(context, enabled)
                UserSettingsCloud.pushField("download_cover_enabled", enabled)
            }), SettingsItem(title = "下载歌曲带歌手信息", description = "歌手信息嵌入音频元数据", hasSwitch = true, switchValue = downloadArtistEnabled.value, onSwitchChange = { enabled ->
                downloadArtistEnabled.value = enabled
                DownloadManagerUtil.setIncludeArtist(context, enabled)
                UserSettingsCloud.pushField("download_artist_enabled", enabled)
            }))
            items.forEachIndexed { index, item ->
                Row(modifier = Modifier.fillMaxWidth().clickable(enabled = !item.hasSwitch, onClick = { item.onClick() }).padding(start = 16.dp, top = 13.dp, end = 16.dp, bottom = 13.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // With weight(1f), the text column takes all the remaining width, which keeps
                    // the switch or arrow at the end of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text = item.title, color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, fontFamily = FontFamily.Default)
                        Text(text = item.description, color = LightTextSecondary, fontSize = 11.sp, fontFamily = FontFamily.Default)
                    }
                    if (item.hasSwitch) {
                        // The Switch shows item.switchValue as read at composition time and passes
                        // the new checked value to onSwitchChange. It moves only after that lambda
                        // writes the MutableState and the card recomposes.
                        Switch(checked = item.switchValue, onCheckedChange = item.onSwitchChange, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = LightAccent, uncheckedThumbColor = Color.White, uncheckedTrackColor = LightTextMuted.copy(alpha = 0.30f)), modifier = Modifier.size(width = 40.dp, height = 24.dp))
                    } else {
                        Icon(painter = IconsEx.ArrowRight(), contentDescription = null, tint = LightTextMuted, modifier = Modifier.size(18.dp))
                    }
                }
                // Dividers go only between rows. With three items, lastIndex is 2, so dividers
                // follow index 0 and index 1 and none follows the last row.
                if (index < items.lastIndex) {
                    HorizontalDivider(modifier = Modifier.padding(start = 16.dp, end = 16.dp), thickness = 0.5.dp, color = LightBorder)
                }
            }
        }
    }
}
