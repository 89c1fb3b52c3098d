/*
 * Runs one username save: a shared saving flag is raised around the network call and cleared after
 * it, and the result is reported with a toast; SaveUsernameItem reads the same flag to relabel and
 * disable its button.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

// Sends the new username on the IO dispatcher, then updates the session and leaves the screen on success.
internal suspend fun saveUsername(
    context: Context,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    signature: String,
    username: MutableState<String>
) {
    saving.value = true
    // The state holder is passed rather than its text, so the callee reads the value itself.
    val result: AuthApi.ApiResult = withContext(Dispatchers.IO) {
        updateUsername(username, signature)
    }
    // Cleared before branching, so the button comes back on both success and failure.
    saving.value = false
    if (result.success) {
        UserSession.updateUsername(username.value)
        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
        onBack()
    } else {
        // On failure the screen stays open and shows the returned message, so the user can retry.
        Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show()
    }
}
