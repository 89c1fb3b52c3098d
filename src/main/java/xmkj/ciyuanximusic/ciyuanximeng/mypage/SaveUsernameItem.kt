/*
 * Renders the username screen's save button, with its label and enabled state taken from the
 * shared saving flag and the typed text; a tap starts saveUsername in the caller's scope.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LazyItemScope.SaveUsernameItem(
    scope: CoroutineScope,
    signature: String,
    context: Context,
    onBack: () -> Unit,
    saving: MutableState<Boolean>,
    username: MutableState<String>
) {
    val text = if (saving.value) "保存中..." else "保存"
    // A blank name such as "  " or a save in progress disables the button.
    val enabled = !saving.value && username.value.isNotBlank()
    // The keys cover only plain values; saving and username are state holders read when the save
    // runs, so they need no key.
    val onClick: () -> Unit = remember(scope, signature, context, onBack) {
        {
            scope.launch {
                saveUsername(context, onBack, saving, signature, username)
            }
        }
    }
    DreamButton(text, enabled, onClick = onClick)
}
