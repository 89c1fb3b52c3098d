/*
 * Saves edited room fields from Compose state through TogetherApi.updateRoom and reports the
 * result. Title, notice and description are trimmed before sending. The cover URL is sent only if
 * it differs from initialCoverUrl, while the cover path is always sent. On code 0 it shows a
 * toast, passes the trimmed texts and the current cover URL to onUpdated, then calls onDismiss. On
 * any other code it only shows a toast, and savingState is cleared on every exit.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

class RoomSaveAction(
    private val roomId: String,
    private val myCid: String,
    private val initialCoverUrl: String,
    private val onToast: (String) -> Unit,
    private val onUpdated: (String, String, String, String) -> Unit,
    private val onDismiss: () -> Unit,
    private val titleState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val descriptionState: MutableState<String>,
    private val coverUrlState: MutableState<String>,
    private val coverPathState: MutableState<String>,
    private val savingState: MutableState<Boolean>
) {
    suspend operator fun invoke() {
        try {
            // An unchanged cover is sent as an empty URL
            val coverUrlChanged = coverUrlState.value != initialCoverUrl
            // Example: with an initial value of "a", a current value of "a" sends an empty string,
            // while a current value of "b" sends "b".
            val coverUrl = if (coverUrlChanged) coverUrlState.value else ""
            val res = TogetherApi.updateRoom(
                roomId, myCid,
                titleState.value.trim(),
                noticeState.value.trim(),
                descriptionState.value.trim(),
                coverUrl,
                coverPathState.value
            )
            if (res.optInt("code") == 0) {
                onToast("保存成功")
                // This receives the full current cover URL rather than the possibly empty value
                // that was sent, so the caller always gets the cover on display.
                onUpdated(
                    titleState.value.trim(),
                    noticeState.value.trim(),
                    descriptionState.value.trim(),
                    coverUrlState.value
                )
                onDismiss()
            } else {
                onToast(res.optString("msg", "保存失败"))
            }
        } catch (e: Exception) {
            // Only thrown errors reach this point; non-zero response codes are handled above.
            onToast("网络异常：${e.message}")
        } finally {
            savingState.value = false
        }
    }
}
