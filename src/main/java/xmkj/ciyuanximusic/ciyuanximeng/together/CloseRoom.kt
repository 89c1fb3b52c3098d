/*
 * Asks the server to close the room. A code of 0 disconnects the shared WebSocket and goes back;
 * any other code shows the server's message.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherWebSocketClient

/** 关闭房间 */
internal suspend fun closeRoom(
    roomId: String, myCid: String,
    onBack: () -> Unit,
    toastState: MutableState<String>
) {
    try {
        val res = TogetherApi.closeRoom(roomId, myCid)
        if (res.optInt("code") == 0) {
            TogetherWebSocketClient.disconnect()
            onBack()
        } else {
            // The second argument is the fallback text when the response carries no message. A
            // thrown exception shows a network-error toast instead.
            toastState.value = res.optString("msg", "关闭失败")
        }
    } catch (e: Exception) { toastState.value = "网络异常" }
}
