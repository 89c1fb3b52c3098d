/*
 * Fetches lyrics for a track, logs the outcome under the given platform, and stores them only when
 * non-empty.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import xmkj.ciyuanximusic.ciyuanximeng.util.ApiLogger
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

internal suspend fun MusicPlayer.loadLyric(track: xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer.TrackInfo, platform: String) {
    // 时长格式为 分:秒
    val debugDuration = "${track.duration / 60}:${track.duration % 60}"
    val lyricStartTime = System.currentTimeMillis()
    val lyricInfo = MusicSourceService.getLyric(
        track.name,
        track.hash,
        debugDuration,
        MusicPlayer.trackSourceType(track),
        track.id
    )
    System.currentTimeMillis()
    if (lyricInfo != null && lyricInfo.lyric.isNotEmpty()) {
        ApiLogger.log("歌词", "", true, "成功获取，${lyricInfo.lyric.size} 行", platform = platform)
        MusicPlayer.lyricInfo = lyricInfo
    } else {
        ApiLogger.log("歌词", "hash=${track.hash}", false, "获取失败或为空", platform = platform)
    }
}
