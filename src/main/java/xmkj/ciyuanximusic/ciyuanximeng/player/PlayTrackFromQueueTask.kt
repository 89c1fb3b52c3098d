/*
 * Plays a queued track by trying sources in order: the local file, then a cached standard-quality
 * URL, then a URL resolved at the current quality with a quota check. Before that, it pulls cloud
 * settings at most once while the MusicPlayer flag stays set, and it applies the cloud default
 * quality. Playback calls run on the main thread, source-call stats are reported only for resolved
 * URLs, and cancellation is rethrown.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.ApiLogger
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.StatsReporter
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSettingsCloud

/**
 * 从队列播放单首歌曲（在后台解析播放链接，主线程播放）。
 * 支持音质设置：优先应用用户设置的默认音质
 */
internal suspend fun playTrackFromQueueTask(track: MusicPlayer.TrackInfo, source: String, platform: String) {
    try {
        // 登录后拉一次云端设置
        if (!MusicPlayer.hasSyncedCloudQuality && xmkj.ciyuanximusic.ciyuanximeng.util.UserSession.isLoggedIn) {
            // The flag is set before pulling, so a pull that fails or has no context is not
            // retried while the flag stays true.
            MusicPlayer.hasSyncedCloudQuality = true
            MusicPlayer.appContext?.let { UserSettingsCloud.pullAndApply(it) }
        }

        // 应用云端默认音质（如果有设置且和当前不同）
        val cloudQuality = xmkj.ciyuanximusic.ciyuanximeng.util.UserSession.defaultQuality
        // The stored default quality is matched against each Quality's value, and no match leaves
        // the current quality unchanged.
        val cloudQ = MusicSourceService.Quality.values().find { it.value == cloudQuality }
        if (cloudQ != null && cloudQ != MusicPlayer.currentQuality) {
            withContext(Dispatchers.Main) { MusicPlayer.setQuality(cloudQ) }
        }

        // 先检查本地音乐
        if (track.localPath.isNotEmpty()) {
            ApiLogger.log("播放链接", "本地文件 ${track.name}", true, "local", source, platform)
            withContext(Dispatchers.Main) { MusicPlayer.play(track, track.localPath) }
            return
        }

        // 先查缓存（无论当前音质是什么，先用标准音质快速播放）
        val cached = MusicSourceService.getCachedPlayUrl(track.id, track.hash, MusicSourceService.Quality.STANDARD, MusicPlayer.trackSourceType(track))
        if (cached != null) {
            ApiLogger.log("播放链接", "缓存命中 id=${track.id} hash=${track.hash}", true, "缓存", source, platform)
            withContext(Dispatchers.Main) {
                MusicPlayer.play(track, cached)
            }
            return
        }

        val startTime = System.currentTimeMillis()
        // 按当前音质解析播放链接（含配额检查）
        val (effectiveQ, url) = MusicPlayer.resolveUrlWithQuotaCheck(track, MusicPlayer.currentQuality)
        // The duration covers only URL resolution and is passed to both stat reports in
        // milliseconds.
        val duration = (System.currentTimeMillis() - startTime).toInt()

        if (url == null) {
            ApiLogger.log("播放队列", track.name, false, "获取播放链接失败", source, platform)
            // Stat reporting errors are swallowed so they cannot skip the failure handling below.
            try { StatsReporter.reportSourceCall("ikun_${MusicPlayer.trackSourceType(track).code}", "getMusicUrl", track.name, track.artist, false, "empty_url", "获取播放链接失败", duration) } catch (_: Exception) {}
            // The error counter is incremented on this background path before handlePlayFailure
            // runs on the main thread.
            MusicPlayer.consecutiveErrorCount++
            // 在主线程处理播放失败
            withContext(Dispatchers.Main) {
                MusicPlayer.handlePlayFailure()
            }
            return
        }
        ApiLogger.log("播放链接", track.name, true, "成功 (音质=${effectiveQ.name})", source, platform)

        // 在主线程应用解析到的播放链接
        withContext(Dispatchers.Main) {
            MusicPlayer.applyQualityAndPlay(effectiveQ, track, url)
        }
        try { StatsReporter.reportSourceCall("ikun_${MusicPlayer.trackSourceType(track).code}", "getMusicUrl", track.name, track.artist, true, "success", "", duration) } catch (_: Exception) {}
    } catch (e: CancellationException) {
        // 不吞协程取消异常，让协程正常取消
        throw e
    } catch (e: Exception) {
        ApiLogger.log("播放队列", track.name, false, "${e::class.simpleName}: ${e.message}", source, platform)
    }
}
