/*
 * Saves a remark for one member through ChatApi. On success it writes the remark into a snapshot
 * map keyed by ciyuanxiId and closes the editor by setting the edited member to null.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi

internal fun setEditingRemark(state: MutableState<ChatApi.Member?>, value: ChatApi.Member?) { state.value = value }

/**
 * Shared with the channel-name and channel-remark saves, which call it in their finally blocks.
 */
internal fun setSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }

internal suspend fun saveMemberRemark(
    myCiyuanxiId: String,
    target: ChatApi.Member,
    newRemark: String,
    remarks: SnapshotStateMap<String, String>,
    editingMember: MutableState<ChatApi.Member?>,
    saving: MutableState<Boolean>,
) {
    try {
        val r = ChatApi.updateRemark(myCiyuanxiId, target.ciyuanxiId, newRemark)
        r.onSuccess {
            // Writing to the SnapshotStateMap makes Compose readers of that member's key
            // recompose.
            remarks[target.ciyuanxiId] = newRemark
            DynamicIslandHost.show("备注已保存")
            setEditingRemark(editingMember, null)
        }.onFailure {
            DynamicIslandHost.show("保存失败：${it.message ?: "未知错误"}")
        }
    } catch (e: Exception) {
        DynamicIslandHost.show("保存失败：${e.message}")
    } finally {
        setSaving(saving, false)
    }
}
