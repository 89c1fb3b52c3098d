/*
 * Fetches and parses the room detail, then stores it and its description in the two states. If
 * parsing returns null or anything throws, both states keep their previous values.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

// ── 数据加载 ──

internal suspend fun loadRoomDetail(
    roomId: String, myCid: String,
    detailState: MutableState<TogetherApi.RoomDetail?>,
    roomDescriptionState: MutableState<String>
) {
    try {
        val res = TogetherApi.getRoomDetail(roomId, myCid)
        val d = TogetherApi.parseRoomDetail(res)
        if (d != null) { detailState.value = d; roomDescriptionState.value = d.description }
    } catch (_: Exception) {}
}
