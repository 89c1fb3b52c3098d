/*
 * Records effectiveQuality as the current quality and applies its effect mode. It then plays
 * finalUrl, seeks back to the saved position and calls onSuccess.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * 切换到解析到的有效音质并播放
 */
internal fun switchToEffectiveQuality(
    effectiveQuality: MusicSourceService.Quality,
    track: MusicPlayer.TrackInfo,
    finalUrl: String,
    savedPositionMs: Long,
    onSuccess: () -> Unit
) {
    MusicPlayer.currentQuality = effectiveQuality
    MusicPlayer.applyMasterEffectMode(effectiveQuality)
    MusicPlayer.playInternal(track, finalUrl)

    // 【进度恢复】开始播放后 seek 回原位置
    if (savedPositionMs > 1000L) {
        try {
            MusicPlayer._exoPlayer?.seekTo(savedPositionMs)
        } catch (_: Exception) {}
    }
    onSuccess()
}
