/*
 * After 100 ms, sets playWhenReady on the player if one exists, ignoring any exception.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

/**
 * 延迟 100ms 后开始播放
 */
internal suspend fun startPlaybackAfterDelay() {
    kotlinx.coroutines.delay(100)
    try {
        MusicPlayer._exoPlayer?.playWhenReady = true
    } catch (_: Exception) {}
}
