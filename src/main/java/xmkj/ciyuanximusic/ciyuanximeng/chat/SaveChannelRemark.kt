/*
 * Saves the user's remark for a channel through ChatApi and stores it in Compose state. It follows
 * the same success, failure and cleanup flow as the channel-name save, and shares its setSaving
 * helper.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi

internal fun setChannelRemark(state: MutableState<String?>, value: String?) { state.value = value }

internal fun setEditingChannelRemark(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal suspend fun saveChannelRemark(
    myCiyuanxiId: String,
    newRemark: String,
    channelRemark: MutableState<String?>,
    editingChannelRemark: MutableState<Boolean>,
    saving: MutableState<Boolean>,
) {
    try {
        val r = ChatApi.updateChannelRemark(myCiyuanxiId, newRemark)
        r.onSuccess {
            setChannelRemark(channelRemark, newRemark)
            // An empty remark counts as clearing the remark, so a different notice is shown.
            DynamicIslandHost.show(if (newRemark.isEmpty()) "已清除群备注" else "群备注已保存")
            // Edit mode is left only on success, so after a failure the user can retry.
            setEditingChannelRemark(editingChannelRemark, false)
        }.onFailure {
            DynamicIslandHost.show("保存失败：${it.message ?: "未知错误"}")
        }
    } catch (e: Exception) {
        DynamicIslandHost.show("保存失败：${e.message}")
    } finally {
        setSaving(saving, false)
    }
}
