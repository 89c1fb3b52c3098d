/*
 * Draws a right-aligned bar above search results with two controls: a button that plays every song
 * in the current list, and a toggle for multi-select mode. The caller owns all the state passed
 * in. `songs` is only read here, `isMultiSelectMode` is flipped here, and `selectedSongs` is never
 * added to here, only cleared. The toggle's background, icon tint, label text and label colour all
 * follow `isMultiSelectMode`. While the mode is on, the label also shows the selected count, so
 * the bar recomposes when either state changes.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckBox
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.ScreenInfo

/**
 * 搜索结果的"播放全部/多选"操作栏
 */
@Composable
internal fun PlayAllBarContent(
    screenInfo: ScreenInfo,
    songs: MutableState<List<MusicSourceService.Song>>,
    isMultiSelectMode: MutableState<Boolean>,
    selectedSongs: SnapshotStateList<MusicSourceService.Song>
) = Box(
    modifier = Modifier
        .fillMaxWidth()
        .padding(
            start = screenInfo.horizontalPadding,
            top = 4.dp,
            end = screenInfo.horizontalPadding,
            bottom = 8.dp
        ),
    contentAlignment = Alignment.TopStart
) {
    // Arrangement.End pushes both controls to the right edge, while the outer Box supplies only
    // the screen-dependent side padding and the small top and bottom spacing.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // 播放全部按钮
        Button(
            onClick = {
                if (songs.value.isEmpty()) return@Button
                // 转换为 TrackInfo 列表并播放
                val trackList = songs.value.map { song ->
                    MusicPlayer.TrackInfo(
                        song.name,
                        song.artist,
                        song.coverUrl,
                        song.hash,
                        song.duration,
                        song.id,
                        song.localPath,
                        song.qualityTags,
                        song.source
                    )
                }
                MusicPlayer.playAll(trackList)
            },
            modifier = Modifier.height(30.dp),
            shape = RoundedCornerShape(15.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DreamPink),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
        ) { Text("播放全部", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium) }

        // A fixed 8dp gap separates the play-all button from the multi-select toggle.
        Spacer(modifier = Modifier.width(8.dp))

        // "多选"按钮
        Row(
            modifier = Modifier
                .height(30.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(if (isMultiSelectMode.value) DreamPink else DreamBorder.copy(alpha = 0.5f))
                .clickable {
                    // The flag is flipped before it is read, so the check below sees the new
                    // value: leaving the mode clears the selection, and entering it leaves the
                    // list untouched.
                    isMultiSelectMode.value = !isMultiSelectMode.value
                    if (!isMultiSelectMode.value) {
                        // Clearing here means re-entering multi-select starts from an empty
                        // selection, so the label shows 多选(0) rather than a stale count.
                        selectedSongs.clear()
                    }
                }
                .padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // With contentDescription set to null, accessibility services rely on the adjacent
            // text label to describe this toggle.
            Icon(
                Icons.Filled.CheckBox,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = if (isMultiSelectMode.value) Color.White else DreamTextLight
            )
            Spacer(modifier = Modifier.width(4.dp))
            // For example, with three songs selected in multi-select mode the label reads 多选(3) in
            // white. Outside the mode it is just 多选 in DreamTextLight.
            Text(
                text = if (isMultiSelectMode.value)
                    "多选(${selectedSongs.size})"
                else
                    "多选",
                color = if (isMultiSelectMode.value) Color.White else DreamTextLight,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }
}
