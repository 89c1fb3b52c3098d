package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import xmkj.ciyuanximusic.ciyuanximeng.util.CacheManager

// Sizes in order: song cache, other cache, downloads, app used, storage total, available, used.
internal fun cacheCleanRefreshData(
    context: Context,
): Array<Long> {
    val song = CacheManager.songCacheSize(context)
    val other = CacheManager.otherCacheSize(context)
    val dl = CacheManager.downloadSize(context)
    val app = CacheManager.appUsedSize(context)
    val storage = CacheManager.getStorageInfo()
    // Callers read this array by index, so the order must match the comment above; reordering
    // silently swaps the values.
    return arrayOf(
        song,
        other,
        dl,
        app,
        storage.totalBytes,
        storage.availableBytes,
        storage.usedBytes,
    )
}
