/*
 * Pushes the member song-pick setting to the server; local state, onUpdated and the success toast
 * follow only when code is 0, otherwise the server msg is toasted.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 切换成员点歌权限：请求 → 更新本地状态 → toast → 释放保存锁。 */
internal suspend fun updateRoomSettings(
    roomId: String,
    myCid: String,
    newVal: Boolean,
    onUpdated: (Boolean) -> Unit,
    onToast: (String) -> Unit,
    allowMemberPickSong: MutableState<Boolean>,
    saving: MutableState<Boolean>
) {
    try {
        val res = TogetherApi.updateRoomSettings(roomId, myCid, newVal) as JSONObject
        // optInt yields 0 for a missing code, so that counts as success.
        val ok = res.optInt("code") == 0
        if (ok) {
            allowMemberPickSong.value = newVal
            onUpdated(newVal)
            onToast(if (newVal) "已开启成员点歌" else "已关闭成员点歌")
        } else {
            onToast(res.optString("msg", "设置失败"))
        }
    } catch (e: Exception) {
        onToast("网络异常：${e.message}")
    } finally {
        // Clears saving on every path, including exceptions.
        saving.value = false
    }
}
