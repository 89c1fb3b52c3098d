/*
 * Plays one queued track: a local file is played directly, and otherwise a URL is fetched at the
 * current quality, with playback switched to the main thread. Failures are logged with the queue
 * index, and cancellation is rethrown.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.ApiLogger

/**
 * 播放队列中指定位置的歌曲（在后台获取播放链接，主线程播放）。
 * 获取失败时只记录日志。
 */
internal suspend fun playTrackFromQueueIndexTask(track: MusicPlayer.TrackInfo, index: Int, platform: String) {
    try {
        // 先检查本地音乐
        if (track.localPath.isNotEmpty()) {
            withContext(Dispatchers.Main) { playLocalTrackTask(track) }
            return
        }

        // A null URL ends the call silently, with no log and no failure handling.
        val url = MusicPlayer.fetchUrlByQuality(track, MusicPlayer.currentQuality) ?: return
        // 在主线程播放
        withContext(Dispatchers.Main) { playUrlTask(track, url) }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ApiLogger.log("播放队列", "index=$index", false, "${e::class.simpleName}: ${e.message}", platform = platform)
    }
}
