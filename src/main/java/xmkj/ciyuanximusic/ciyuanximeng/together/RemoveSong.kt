/*
 * Asks TogetherApi to remove a song from the room; on any exception, the only effect is setting
 * the toast text.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 移除歌曲动作：请求移除，失败弹 toast。 */
internal suspend fun removeSong(
    roomId: String,
    myCid: String,
    songId: Long,
    toast: MutableState<String>
) {
    try {
        TogetherApi.removeRoomSong(roomId, myCid, songId)
    } catch (e: Exception) {
        toast.value = "移除失败"
    }
}
