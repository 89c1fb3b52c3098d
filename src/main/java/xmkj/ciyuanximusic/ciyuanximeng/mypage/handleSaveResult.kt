/*
 * Finishes a save attempt. On success it passes the new name, description and chosen cover to the
 * caller's callback; otherwise it shows a short toast with the failure message.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref

fun handleSaveResult(
    result: Result<Any?>,
    finalCoverUrl: Ref.ObjectRef<String>,
    onSuccess: (String, String, String) -> Unit,
    newName: String,
    newDesc: String,
    context: Context,
    currentCover: androidx.compose.runtime.MutableState<String>,
    saving: androidx.compose.runtime.MutableState<Boolean>
) {
    if (result.isSuccess) {
        // Without a newly uploaded cover, keep the current one
        val finalCover = if (finalCoverUrl.element.isNotEmpty()) finalCoverUrl.element else currentCover.value
        invokeSuccess(onSuccess, newName, newDesc, finalCover)
    } else {
        Toast.makeText(context, "修改失败：${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
    }
    // Cleared on both branches, so the saving flag is false once any result has been handled.
    saving.value = false
}
