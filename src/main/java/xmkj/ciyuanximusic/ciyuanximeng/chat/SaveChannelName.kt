/*
 * Renames the channel through ChatApi and mirrors the change into Compose state. On success it
 * updates the cached channel info, shows a notice and leaves edit mode; on failure it shows the
 * error. The saving flag is reset on every path, using setSaving from the member-remark save code.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

internal fun getChannelInfo(state: MutableState<ChatApi.ChannelInfo?>): ChatApi.ChannelInfo? = state.value

internal fun setChannelInfo(state: MutableState<ChatApi.ChannelInfo?>, value: ChatApi.ChannelInfo?) { state.value = value }

internal fun setEditingChannelName(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal suspend fun saveChannelName(
    myCiyuanxiId: String,
    newName: String,
    channelInfo: MutableState<ChatApi.ChannelInfo?>,
    editingChannelName: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        val r = ChatApi.updateChannelName(myCiyuanxiId, newName)
        r.onSuccess {
            val info = getChannelInfo(channelInfo)
            // A null cached info still produces a value, so the new name shows even before channel
            // info has loaded.
            setChannelInfo(
                channelInfo,
                info?.copy(name = newName)
                    ?: ChatApi.ChannelInfo(id = 0L, name = newName, description = "", myRole = UserSession.role),
            )
            DynamicIslandHost.show("频道名已更新")
            setEditingChannelName(editingChannelName, false)
        }.onFailure {
            DynamicIslandHost.show("修改失败：${it.message ?: "未知错误"}")
        }
    } catch (e: Exception) {
        // Exceptions thrown by the call itself are reported here, separately from a failed Result.
        DynamicIslandHost.show("修改失败：${e.message}")
    } finally {
        // Runs on success, failure and thrown exceptions alike, so the saving flag is always
        // cleared.
        setSaving(saving, false)
    }
}
