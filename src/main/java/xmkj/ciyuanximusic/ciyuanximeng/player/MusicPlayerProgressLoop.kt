/*
 * Polls the player every 500 ms while the scope is active. Each pass publishes progress as a 0–1
 * fraction and the duration, moves the lyric to the current position, and then ticks the playback
 * tracker on the IO dispatcher. The loop ends once the player reference becomes null.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackTracker

/**
 * 进度上报与歌词滚动
 */
internal suspend fun playbackProgressLoop(scope: CoroutineScope) {
    while (scope.isActive) {
        delay(500L)
        val exoPlayer = MusicPlayer._exoPlayer ?: break
        // Flooring at 1 avoids division by zero, and a negative unknown duration becomes 1 so
        // progress clamps to 1. For example, position 30000 over 120000 gives 0.25.
        val duration = exoPlayer.duration.toFloat().coerceAtLeast(1f)
        MusicPlayer.playProgress = (exoPlayer.currentPosition.toFloat() / duration).coerceIn(0f, 1f)
        MusicPlayer.playDuration = duration
        MusicPlayer.updateLyricForPosition(exoPlayer.currentPosition)
        // PlaybackTracker.onTick 在 IO 线程执行
        withContext(Dispatchers.IO) {
            PlaybackTracker.onTick()
        }
    }
}
