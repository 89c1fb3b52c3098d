/*
 * Renders a save button that submits a password change for the current session user and reports
 * the outcome. It reads the old, new and confirmation fields from shared MutableState, sets saving
 * while the request runs on the IO dispatcher, then either calls onBack or shows the returned
 * message.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

internal class SaveButtonItem(
    private val scope: CoroutineScope,
    private val context: Context,
    private val onBack: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val oldPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val confirmPassword: MutableState<String>,
    private val errorMsg: MutableState<String>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        val label = if (saving.value) "保存中..." else "保存"
        // The button is enabled only when no save is running, the old password is not blank, the
        // new one has at least 6 characters and it matches the confirmation. For example, a
        // 5-character new password keeps it disabled.
        val enabled = !saving.value && oldPassword.value.isNotBlank() && newPassword.value.length >= 6 && newPassword.value == confirmPassword.value

        DreamButton(
            text = label,
            enabled = enabled,
        ) {
            // On a mismatch this sets errorMsg and sends no request.
            if (newPassword.value != confirmPassword.value) {
                errorMsg.value = "两次输入的新密码不一致"
                return@DreamButton
            }
            // Clears any earlier error before a new attempt.
            errorMsg.value = ""
            scope.launch {
                // Setting this disables the button and swaps its label, which blocks a second
                // submit while the request is running.
                saving.value = true
                // The network request runs off the main thread
                val result = withContext(Dispatchers.IO) {
                    AuthApi.changePassword(
                        UserSession.ciyuanxiId,
                        UserSession.token,
                        oldPassword.value,
                        newPassword.value,
                    )
                }
                // The flag is reset before branching, so the button becomes usable again after
                // both success and failure.
                saving.value = false
                if (result.success) {
                    Toast.makeText(context, "密码修改成功", Toast.LENGTH_SHORT).show()
                    onBack()
                } else {
                    errorMsg.value = result.msg
                    Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
