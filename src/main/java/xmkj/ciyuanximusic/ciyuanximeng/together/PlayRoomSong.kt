package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * Plays the room's current song: from [songUrl] when the room gives one, else from a URL its
 * source gives for [originalId]/[songHash]. It starts where the room is when it begins, at least
 * [position] seconds in (the room counts from [songStartedAt], epoch seconds).
 */
internal fun playRoomSong(
    scope: CoroutineScope,
    toast: MutableState<String>,
    currentPosition: MutableState<Int>,
    songStartedAt: MutableState<Long>,
    songName: String, singer: String, coverUrl: String,
    songUrl: String, songHash: String, originalId: String, source: String,
    duration: Int, position: Int
) {
    val track = MusicPlayer.TrackInfo(songName, singer, coverUrl, songHash, duration, originalId, source = source)
    scope.launch {
        val url = songUrl.ifEmpty {
            try {
                MusicSourceService.getPlayUrl(originalId, songHash, type = MusicSourceService.SourceType.fromTag(source))
            } catch (_: Exception) { null } ?: ""
        }
        if (url.isEmpty()) {
            toast.value = "获取播放链接失败"
            return@launch
        }
        val pos = maxOf(position, (System.currentTimeMillis() / 1000 - songStartedAt.value).toInt())
        currentPosition.value = pos
        MusicPlayer.playInRoom(track, url)
        if (pos > 0) MusicPlayer.seekTo(pos * 1000L)
    }
}
