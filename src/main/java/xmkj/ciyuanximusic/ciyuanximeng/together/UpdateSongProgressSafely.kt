/*
 * Reports the playback position pos for this room and caller, discarding any Exception the API
 * call throws.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 上报播放进度，失败时忽略 */
internal suspend fun updateSongProgressSafely(roomId: String, myCid: String, pos: Int) {
    try { TogetherApi.updateSongProgress(roomId, myCid, pos) } catch (_: Exception) {}
}
