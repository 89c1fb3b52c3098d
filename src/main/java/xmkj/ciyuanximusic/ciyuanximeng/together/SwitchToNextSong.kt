/*
 * Calls setCurrentSong with -1 to change the song. The response is not checked, so only a thrown
 * exception shows the failure toast.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 切歌 */
internal suspend fun switchSong(
    roomId: String, myCid: String,
    toastState: MutableState<String>
) {
    try { TogetherApi.setCurrentSong(roomId, myCid, -1L) }
    catch (e: Exception) { toastState.value = "切歌失败" }
}
