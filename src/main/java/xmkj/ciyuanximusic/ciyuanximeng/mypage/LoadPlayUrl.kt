/*
 * Fetches a play URL for one side of a two-player view, keeping that side's loading flag set while
 * the fetch runs and writing the URL into that side's state.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

suspend fun loadPlayUrl(
    targetIsLeft: Boolean,
    leftLoading: MutableState<Boolean>,
    rightLoading: MutableState<Boolean>,
    song: MusicSourceService.Song,
    currentQuality: MutableState<MusicSourceService.Quality>,
    leftUrl: MutableState<String>,
    rightUrl: MutableState<String>
) {
    if (targetIsLeft) {
        leftLoading.value = true } else { rightLoading.value = true }
    // The fetch runs on the IO dispatcher and reads the quality at that moment; if it throws, the
    // exception propagates and the loading flag stays set.
    val url = withContext(Dispatchers.IO) { fetchPlayUrl(song, currentQuality.value) }
    // Only the side picked by targetIsLeft is touched, so the other side's URL and flag stay as
    // they were.
    if (targetIsLeft) {
        leftUrl.value = url; leftLoading.value = false } else { rightUrl.value = url; rightLoading.value = false }
}
