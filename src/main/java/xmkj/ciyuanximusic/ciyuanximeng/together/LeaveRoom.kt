/*
 * Leaves a room: notifies the server, disconnects the WebSocket, then navigates back.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherWebSocketClient

/** 退出房间并返回 */
internal suspend fun leaveRoomAndExit(roomId: String, myCid: String, onBack: () -> Unit) {
    // A failed request is ignored, so the exit still happens.
    try { TogetherApi.leaveRoom(roomId, myCid) } catch (_: Exception) {}
    TogetherWebSocketClient.disconnect()
    onBack()
}
