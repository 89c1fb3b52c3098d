/*
 * Composable lazy-list item with a save button that sends the edited signature to the server and
 * reacts to the outcome. A click launches a coroutine on the caller's scope, and saving state
 * switches the button's label and disables it. The profile update runs on the IO dispatcher.
 * Success stores the signature in UserSession, shows a toast and calls onBack; failure shows the
 * returned message instead.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

@Composable
internal fun LazyItemScope.SignatureSaveButton(
    scope: CoroutineScope,
    username: String,
    context: Context,
    onBack: () -> Unit,
    savingState: MutableState<Boolean>,
    signatureState: MutableState<String>
) {
    var saving by savingState
    val signature by signatureState
    DreamButton(
        text = if (saving) "保存中..." else "保存",
        enabled = !saving,
    onClick = {
        scope.launch {
            // Setting saving before the network call disables the button and changes its label
            // while the request runs.
            saving = true
            val result = withContext(Dispatchers.IO) {
                // The signature is read when this call runs, so it carries the value currently
                // held in the shared state.
                AuthApi.updateProfile(UserSession.ciyuanxiId, UserSession.token, username, signature)
            }
            // Saving is cleared before the branch, so the button is re-enabled after both success
            // and failure.
            saving = false
            if (result.success) {
                // The session copy is updated only after the server reports success.
                UserSession.updateSignature(signature)
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
                onBack()
            } else {
                Toast.makeText(context, result.msg, Toast.LENGTH_SHORT).show()
            }
        }
    }
)
}
