/*
 * Reads metadata embedded in a track's local file and applies it to the player: an embedded cover
 * fills in a missing cover URL, embedded lyric lines become the lyric info, and otherwise a fixed
 * placeholder lyric is shown. The file is read on the caller's context, while each write to
 * MusicPlayer state is done on the Main dispatcher.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.util.ApiLogger
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

internal suspend fun loadTrackMetadata(track: MusicPlayer.TrackInfo) {
    val metadata = MusicPlayer.extractLocalMetadata(track.localPath)
    // A track switched to while this file was read keeps its own cover and lyrics.
    if (MusicPlayer.currentTrack != track) return
    if (metadata == null) {
        withContext(Dispatchers.Main) {
            MusicPlayer.currentLyric = "次元惜,致敬每一位追梦人！"
        }
        return
    }

    // 曲目没有封面时使用文件内嵌封面
    if (metadata.coverUri.isNotEmpty() && track.coverUrl.isEmpty()) {
        withContext(Dispatchers.Main) {
            // Checked again on Main because the track can change while this switch is pending; the
            // copy gets a new cover URL, so observers are told about the updated object.
            if (MusicPlayer.currentTrack == track) {
                MusicPlayer.currentTrack = track.copy(coverUrl = metadata.coverUri)
                MusicPlayer.notifyTrackObservers(MusicPlayer.currentTrack)
            }
        }
    }

    // 保存内嵌歌词（如果有）
    if (metadata.lyricLines.isNotEmpty()) {
        withContext(Dispatchers.Main) {
            MusicPlayer.lyricInfo = MusicSourceService.LyricInfo(metadata.lyricLines)
            ApiLogger.log(
                "歌词",
                track.name,
                true,
                "本地歌词解析成功，${metadata.lyricLines.size} 行",
                source = "本地"
            )
        }
    } else {
        withContext(Dispatchers.Main) {
            MusicPlayer.currentLyric = "次元惜,致敬每一位追梦人！"
        }
    }
}
