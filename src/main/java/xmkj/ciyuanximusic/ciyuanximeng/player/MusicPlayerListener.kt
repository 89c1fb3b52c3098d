/*
 * Reacts to ExoPlayer callbacks by updating shared MusicPlayer state: loading and playing flags,
 * audio-effect setup once the player is ready, and advancing at track end. Errors follow a
 * two-stage policy. Playback first skips ahead while the queue allows it and consecutiveErrorCount
 * stays within maxConsecutiveErrors; otherwise the same track is retried up to maxRetry times
 * before stopping. Reaching READY resets both counters.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.ApiLogger
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackTracker

/**
 * MusicPlayer Player.Listener 实现（状态变化、播放异常重试）
 */
internal class MusicPlayerListener : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        // Loading is true only while buffering, and every other state clears it.
        MusicPlayer.setLoading(state == Player.STATE_BUFFERING)
        if (state == Player.STATE_READY) {
            // Reaching READY counts as recovery, so both error budgets start over.
            MusicPlayer.retryCount = 0
            MusicPlayer.consecutiveErrorCount = 0
            val exoPlayer = MusicPlayer._exoPlayer
            val sessionId = exoPlayer?.audioSessionId ?: 0
            val ctx = MusicPlayer.appContext
            // A session id of 0 means no audio session yet, so effects are set up only once a real
            // one exists.
            if (sessionId != 0 && ctx != null) {
                // The platform effects controller is initialised once, while the native controller
                // below is re-initialised with the session and settings on every READY, and its
                // failures are ignored.
                if (!AudioEffectsController.isInitialized) {
                    try { AudioEffectsController.init(sessionId, ctx) } catch (t: Throwable) { android.util.Log.e("MusicPlayer", "AudioEffectsController.init 异常: ${t.message}", t) }
                }
                try { CiyuanxiNativeAudioEffectController.init(sessionId); CiyuanxiNativeAudioEffectController.loadSettings(ctx) } catch (_: Exception) { }
            }
        }
        if (state == Player.STATE_ENDED) {
            MusicPlayer.isPlaying = false
            PlaybackTracker.onTrackComplete()
            // In a room, the room callback decides what plays next instead of the local queue.
            if (MusicPlayer.isInRoom) {
                MusicPlayer.roomTrackEndedCallback?.invoke()
            } else {
                MusicPlayer.playNext()
            }
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        MusicPlayer.isPlaying = isPlaying
        if (isPlaying) PlaybackTracker.onResume() else PlaybackTracker.onPause()
    }

    override fun onPlayerError(error: PlaybackException) {
        // Without a current track the error is ignored and no counter changes.
        val track = MusicPlayer.currentTrack ?: return
        // 记录播放错误日志（带平台信息）
        val errorPlatform = track.source.ifEmpty { "酷狗" }
        // The counter is raised before the skip decision, so the first error is already counted as
        // 1.
        MusicPlayer.consecutiveErrorCount++
        ApiLogger.log("播放错误", track.name, false, "${error::class.simpleName}: ${error.message}", platform = errorPlatform)

        // 全局跳过：非单曲循环模式，队列中还有下一首，直接切下一首
        val hasNext = if (!MusicPlayer.isInRoom) {
            // For example, SEQUENCE with 5 queued tracks at index 4 has no next track. REPEAT_ONE
            // never skips, and rooms never skip.
            when (MusicPlayer.playMode) {
                MusicPlayer.PlayMode.REPEAT_ONE -> false
                MusicPlayer.PlayMode.SHUFFLE -> MusicPlayer.playQueue.size > 1
                MusicPlayer.PlayMode.SEQUENCE -> MusicPlayer.currentQueueIndex < MusicPlayer.playQueue.size - 1
                MusicPlayer.PlayMode.REPEAT_ALL -> MusicPlayer.playQueue.size > 1
            }
        } else false
        // If maxConsecutiveErrors were 3, errors 1 to 3 would each skip ahead and the fourth would
        // fall through to retrying the current track.
        if (hasNext && MusicPlayer.consecutiveErrorCount <= MusicPlayer.maxConsecutiveErrors) {
            MusicPlayer.playNext()
            return
        }

        if (MusicPlayer.retryCount < MusicPlayer.maxRetry) {
            MusicPlayer.retryCount++
            DynamicIslandHost.show("播放异常，重试中(${MusicPlayer.retryCount}/${MusicPlayer.maxRetry})…")

            // Room playback retries the stored playUrl. Without one, the retry is abandoned and
            // the counters are reset at once.
            if (MusicPlayer.isInRoom) {
                val url = MusicPlayer.playUrl
                if (url != null) MusicPlayer.playInRoom(track, url)
                else {
                    MusicPlayer.retryCount = 0
                    MusicPlayer.consecutiveErrorCount = 0
                    MusicPlayer.isPlaying = false
                    DynamicIslandHost.show("播放失败，无法获取音频 (╥﹏╥)")
                }
            } else {
                // Outside a room, the whole track is requested again through the queue path.
                MusicPlayer.playTrackFromQueue(track, "前台")
            }
        } else {
            // Once retries are exhausted, the counters are reset so the next track starts with a
            // full budget, and the player is paused.
            MusicPlayer.retryCount = 0
            MusicPlayer.consecutiveErrorCount = 0
            MusicPlayer.isPlaying = false
            MusicPlayer._exoPlayer?.pause()
            DynamicIslandHost.show("播放失败，已重试${MusicPlayer.maxRetry} 次，已停止 (╥﹏╥)")
        }
    }
}
