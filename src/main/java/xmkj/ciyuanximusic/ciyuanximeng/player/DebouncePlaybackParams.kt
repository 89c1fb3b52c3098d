/*
 * Waits 50 ms, then tells MusicPlayer to apply its playback parameters immediately.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

/**
 * 防抖：延迟 50ms 后再应用播放参数
 */
private suspend fun debouncePlaybackParams() {
    kotlinx.coroutines.delay(50)
    MusicPlayer.applyPlaybackParamsNow()
}
