/*
 * Queues a low-quality download of the playing track unless a low-quality copy already exists.
 * Each outcome is logged under the same label and platform. The existence check, URL lookup and
 * enqueue run in sequence, and a null URL is logged as a failure without enqueuing anything.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.content.Context
import xmkj.ciyuanximusic.ciyuanximeng.util.ApiLogger
import xmkj.ciyuanximusic.ciyuanximeng.util.DownloadManagerUtil
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * 边听边下：将当前曲目的低音质版本加入下载队列。
 * 已存在则跳过；成功/失败都写一条 API 日志。
 */
suspend fun tryStreamCacheDownload(track: MusicPlayer.TrackInfo, platform: String, ctx: Context) {
    try {
        if (DownloadManagerUtil.isTrackDownloaded(track, DownloadManagerUtil.Quality.LOW)) {
            ApiLogger.log(
                "边听边下", track.name, true,
                "已存在本地，跳过下载", platform = platform
            )
        } else {
            // Requests LOW quality to match the existence check above, so the track is skipped on
            // a later call once this download is recorded.
            val url = MusicSourceService.getPlayUrl(
                track.id, track.hash, "", "",
                MusicSourceService.Quality.LOW,
                MusicPlayer.trackSourceType(track)
            )
            if (url != null) {
                DownloadManagerUtil.enqueueDownload(ctx, track, url, DownloadManagerUtil.Quality.LOW)
                ApiLogger.log(
                    "边听边下", track.name, true,
                    "已添加低音质下载", platform = platform
                )
            } else {
                ApiLogger.log(
                    "边听边下", track.name, false,
                    "获取低音质链接失败", platform = platform
                )
            }
        }
    } catch (e: Exception) {
        // 边听边下失败不影响播放，但记录日志
        ApiLogger.log(
            "边听边下", track.name, false,
            "${e::class.simpleName}: ${e.message}", platform = platform
        )
    }
}
