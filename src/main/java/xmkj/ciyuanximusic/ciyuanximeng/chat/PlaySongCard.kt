/*
 * Builds a player track from a chat song card and starts playing it. The play URL is fetched on
 * the IO dispatcher, and the result is handled back in the launching scope.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/** Plays the song a card carries: its play URL from the card's source, then [onPlaySong] with the track. */
internal fun playSongCard(scope: CoroutineScope, onPlaySong: (MusicPlayer.TrackInfo) -> Unit, extra: ChatApi.SongCardExtra) {
    val track = MusicPlayer.TrackInfo(
        name = extra.songName, artist = extra.singer, coverUrl = extra.cover, hash = extra.hash,
        duration = extra.duration, id = extra.originalId, source = extra.source
    )
    scope.launch {
        val url = withContext(Dispatchers.IO) {
            MusicSourceService.getPlayUrl(track.id, track.hash, type = MusicSourceService.SourceType.fromTag(track.source))
        }
        // A null URL ends the coroutine after a notice, so neither the player nor onPlaySong ever
        // sees a track without a playable address.
        if (url == null) {
            DynamicIslandHost.show("暂时无法播放「${extra.songName}」")
            return@launch
        }
        // Playback starts before the callback, so onPlaySong runs once the player already holds
        // the track.
        MusicPlayer.play(track, url)
        onPlaySong(track)
    }
}
