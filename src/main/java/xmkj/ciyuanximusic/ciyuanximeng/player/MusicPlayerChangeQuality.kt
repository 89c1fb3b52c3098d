/*
 * Switches a track to another quality while keeping the playback position. A local file is reused
 * directly; otherwise a quota-checked URL is resolved, then a fallback URL is tried, and if
 * neither exists an error is reported. URL lookups run on the caller's dispatcher, while each
 * player change and callback hops to Dispatchers.Main.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * 切换音质播放；优先本地文件、其次解析 URL（带配额检查）、最后使用备用 URL
 */
internal suspend fun changeQualityWork(
    track: MusicPlayer.TrackInfo,
    quality: MusicSourceService.Quality,
    savedPositionMs: Long,
    onSuccess: () -> Unit,
    onError: (String) -> Unit
) {
    try {
        // A non-empty local path skips URL resolution entirely, and the quality is switched at the
        // saved position.
        if (track.localPath.isNotEmpty()) {
            withContext(Dispatchers.Main) { switchQualityAndSeek(quality, track, savedPositionMs, onSuccess) }
            return
        }
        // When a URL comes back, effectiveQuality rather than the requested quality is what gets
        // applied.
        val (effectiveQuality, url) = MusicPlayer.resolveUrlWithQuotaCheck(track, quality)
        if (url != null) {
            withContext(Dispatchers.Main) { switchToEffectiveQuality(effectiveQuality, track, url, savedPositionMs, onSuccess) }
        } else {
            val fallbackUrl = MusicPlayer.fetchFallbackUrl(track)
            if (fallbackUrl != null) {
                withContext(Dispatchers.Main) { fallbackToStandardQuality(track, fallbackUrl, savedPositionMs, onSuccess) }
            } else {
                withContext(Dispatchers.Main) { reportPlaybackUrlError(onError) }
            }
        }
    } catch (e: Exception) {
        // An exception from resolution or switching is reported through onError on the main thread
        // instead of propagating.
        withContext(Dispatchers.Main) { reportQualitySwitchError(onError, e) }
    }
}
