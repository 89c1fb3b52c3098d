/*
 * Builds player tracks from the songs in state, hands them all to MusicPlayer.playAll, and reports
 * the result through DynamicIslandHost.show. Any exception is logged under the tag PlaylistDetail
 * rather than propagated.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.util.Log
import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

internal suspend fun playAllFromListSecond(
    songs: MutableState<List<MusicSourceService.Song>>,
    displayName: MutableState<String>,
    playAllLoading: MutableState<Boolean>
) {
    try {
        val tracks = songs.value.map { song ->
            MusicPlayer.TrackInfo(song.name, song.artist, song.coverUrl, song.hash, song.duration, song.id, song.localPath, song.qualityTags, song.source)
        }
        MusicPlayer.playAll(tracks)
        // Reads displayName at the moment of success, so it includes any rename made before this
        // point.
        DynamicIslandHost.show("开始播放歌单：${displayName.value}")
    } catch (e: Exception) {
        Log.e("PlaylistDetail", "playAll error", e)
        DynamicIslandHost.show("播放失败：${e.message}")
    } finally {
        // Resets loading in finally, so the flag clears whether playback started or failed.
        playAllLoading.value = false
    }
}
