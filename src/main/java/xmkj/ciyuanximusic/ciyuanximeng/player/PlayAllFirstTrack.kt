/*
 * Starts playback of the first queued track on the Main dispatcher, preferring its local file and
 * otherwise fetching a URL at the current quality; failures are logged instead of being thrown to
 * the caller.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.util.ApiLogger

/**
 * 播放第一首：有本地文件直接播放，否则按当前音质获取链接后播放
 */
internal suspend fun playAllFirstTrack(firstTrack: MusicPlayer.TrackInfo) {
    try {
        if (firstTrack.localPath.isNotEmpty()) {
            withContext(Dispatchers.Main) {
                MusicPlayer.play(firstTrack, firstTrack.localPath)
            }
        } else {
            val url = MusicPlayer.fetchUrlByQuality(firstTrack, MusicPlayer.currentQuality)
            // When no URL comes back, nothing is played and nothing is logged.
            if (url != null) {
                withContext(Dispatchers.Main) {
                    MusicPlayer.play(firstTrack, url)
                }
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val errorMsg = "${e::class.simpleName}: ${e.message}"
        ApiLogger.log("播放队列", "playAll", false, errorMsg, source = firstTrack.source.ifEmpty { "酷狗" })
    }
}
