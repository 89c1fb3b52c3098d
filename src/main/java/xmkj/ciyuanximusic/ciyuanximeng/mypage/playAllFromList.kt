/*
 * Maps every current song to a player track, field for field, and starts playback of the whole
 * list. A popup message is sent through DynamicIslandHost.show on success and on failure. The
 * loading flag is cleared whatever the outcome.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.util.Log
import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

internal suspend fun playAllFromList(
    songs: MutableState<List<MusicSourceService.Song>>,
    displayName: MutableState<String>,
    playAllLoading: MutableState<Boolean>
) {
    try {
        val tracks = songs.value.map { song ->
            MusicPlayer.TrackInfo(song.name, song.artist, song.coverUrl, song.hash, song.duration, song.id, song.localPath, song.qualityTags, song.source)
        }
        MusicPlayer.playAll(tracks)
        // The success message ends with the playlist's current display name.
        DynamicIslandHost.show("\u5f00\u59cb\u64ad\u653e\u6b4c\u5355\uff1a${displayName.value}")
    } catch (e: Exception) {
        Log.e("PlaylistDetail", "playAll error", e)
        // The failure message appends the exception's message, which can be null.
        DynamicIslandHost.show("\u64ad\u653e\u5931\u8d25\uff1a${e.message}")
    } finally {
        // Runs on every exit path, so the loading flag cannot stay set.
        playAllLoading.value = false
    }
}
