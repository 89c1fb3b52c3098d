package xmkj.ciyuanximusic.ciyuanximeng.util

import kotlinx.coroutines.CoroutineScope

/** Fire-and-forget: fetches the source status map, the result and any failure are silently ignored. */
suspend fun CoroutineScope.searchMusicSourceStatus() {
    // The returned map is discarded here, and failures never reach the caller.
    try { SourceStatusApi.getSourceStatusMap() } catch (e: Exception) {}
}
