/*
 * Falls back to STANDARD quality. It sets that quality and its effect mode, then plays the track
 * from fallbackUrl and restores the saved position. Finally it shows a downgrade notice and calls
 * onSuccess.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * 获取母带链接失败后降级为 STANDARD 音质并播放
 */
internal fun fallbackToStandardQuality(
    track: MusicPlayer.TrackInfo,
    fallbackUrl: String,
    savedPositionMs: Long,
    onSuccess: () -> Unit
) {
    MusicPlayer.currentQuality = MusicSourceService.Quality.STANDARD
    MusicPlayer.applyMasterEffectMode(MusicSourceService.Quality.STANDARD)
    MusicPlayer.playInternal(track, fallbackUrl)

    // 【进度恢复】开始播放后 seek 回原位置
    if (savedPositionMs > 1000L) {
        try {
            MusicPlayer._exoPlayer?.seekTo(savedPositionMs)
        } catch (_: Exception) {}
    }
    DynamicIslandHost.show("母带链接获取失败，已降级为高解析音质")
    onSuccess()
}
