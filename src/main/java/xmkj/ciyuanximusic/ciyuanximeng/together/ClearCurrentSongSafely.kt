/*
 * Asks the room API to set this caller's current song to -1 and discards any Exception that call
 * throws.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 清除房间当前歌曲（-1 表示无），失败时忽略 */
internal suspend fun clearCurrentSongSafely(roomId: String, myCid: String) {
    try { TogetherApi.setCurrentSong(roomId, myCid, -1L) } catch (_: Exception) {}
}
