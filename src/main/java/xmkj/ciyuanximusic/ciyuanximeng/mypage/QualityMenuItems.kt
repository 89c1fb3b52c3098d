/*
 * Builds the quality choices for a dropdown menu, with one item for each quality from
 * MusicSourceService.getSupportedQualities(), labelled by qualityToString. The item that equals
 * currentQuality is drawn bold in CenterPlayColor, and the rest are normal weight in
 * LabTextPrimary. Clicking an item passes the picked quality to changeQuality, together with the
 * caller's shared state for both sides: songs, players, processors, URLs, loading, preparing and
 * playing flags, and menu expansion. The composable holds no state of its own.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.player.DualChannelAudioProcessor
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * 音质选择下拉菜单项
 */
@Composable
fun ColumnScope.QualityMenuItems(
    scope: CoroutineScope,
    context: Context,
    leftProcessor: DualChannelAudioProcessor,
    rightProcessor: DualChannelAudioProcessor,
    currentQuality: MutableState<MusicSourceService.Quality>,
    qualityMenuExpanded: MutableState<Boolean>,
    leftSong: MutableState<MusicSourceService.Song?>,
    rightSong: MutableState<MusicSourceService.Song?>,
    isPlaying: MutableState<Boolean>,
    leftPlayer: MutableState<ExoPlayer>,
    rightPlayer: MutableState<ExoPlayer>,
    leftLoading: MutableState<Boolean>,
    leftUrl: MutableState<String>,
    rightLoading: MutableState<Boolean>,
    rightUrl: MutableState<String>,
    isPreparing: MutableState<Boolean>,
) {
    // Because currentQuality.value is read during composition, the highlight follows that state.
    // For example, if currentQuality is later set to the picked quality, recomposition moves the
    // bold colour to that item and the previous item returns to normal styling.
    MusicSourceService.getSupportedQualities().forEach { quality ->
        DropdownMenuItem(
            text = {
                Text(
                    text = MusicSourceService.qualityToString(quality),
                    color = if (quality == currentQuality.value) CenterPlayColor else LabTextPrimary,
                    fontSize = 13.sp,
                    fontWeight = if (quality == currentQuality.value) FontWeight.Bold else FontWeight.Normal,
                    fontFamily = FontFamily.Default
                )
            },
            onClick = {
                changeQuality(
                    scope = scope,
                    currentQuality = currentQuality,
                    qualityMenuExpanded = qualityMenuExpanded,
                    leftSong = leftSong,
                    rightSong = rightSong,
                    isPlaying = isPlaying,
                    leftPlayer = leftPlayer,
                    rightPlayer = rightPlayer,
                    leftLoading = leftLoading,
                    leftUrl = leftUrl,
                    rightLoading = rightLoading,
                    rightUrl = rightUrl,
                    isPreparing = isPreparing,
                    context = context,
                    leftProcessor = leftProcessor,
                    rightProcessor = rightProcessor,
                    newQuality = quality
                )
            }
        )
    }
}
