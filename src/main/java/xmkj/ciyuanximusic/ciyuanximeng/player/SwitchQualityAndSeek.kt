/*
 * Sets the given quality and its matching effect mode, then plays the track's localPath. It seeks
 * back to the saved position and calls onSuccess.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * 切换音质并播放本地文件，然后恢复进度
 */
internal fun switchQualityAndSeek(
    quality: MusicSourceService.Quality,
    track: MusicPlayer.TrackInfo,
    savedPositionMs: Long,
    onSuccess: () -> Unit
) {
    MusicPlayer.currentQuality = quality
    MusicPlayer.applyMasterEffectMode(quality)
    MusicPlayer.playInternal(track, track.localPath)

    // 【进度恢复】开始播放后 seek 回原位置
    if (savedPositionMs > 1000L) {
        try {
            MusicPlayer._exoPlayer?.seekTo(savedPositionMs)
        } catch (_: Exception) {}
    }
    onSuccess()
}
