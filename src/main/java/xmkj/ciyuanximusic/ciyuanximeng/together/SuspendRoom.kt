/*
 * Suspends the room on the server, ignoring any failure, then passes the room id with the already
 * loaded cover and title to onSuspend.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 挂起房间 */
internal suspend fun suspendRoom(
    roomId: String, myCid: String,
    onSuspend: (String, String, String) -> Unit,
    detailState: MutableState<TogetherApi.RoomDetail?>
) {
    try { TogetherApi.suspendRoom(roomId, myCid) } catch (_: Exception) {}
    val detail = detailState.value
    // Cover and title are each empty if detailState is still null.
    onSuspend(roomId, detail?.coverUrl ?: "", detailState.value?.title ?: "")
}
