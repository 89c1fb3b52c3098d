/*
 * Wraps UserHeaderCard in an AnimatedVisibility on the passed column scope, shown while animReady
 * is true, passing login state, username, compositeKey and both click callbacks to the card.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.UserHeaderItem(
    columnScope: ColumnScope,
    animOn: MutableState<Boolean>,
    animReady: MutableState<Boolean>,
    isLoggedIn: Boolean,
    username: String,
    compositeKey: Int,
    onLoginClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    // The ColumnScope overload is used via columnScope; enter gets 60, the lowest of the three
    // items' values.
    columnScope.AnimatedVisibility(
        visible = animReady.value,
        enter = slideInItemEnter(animOn.value, 60),
        exit = slideOutItemExit(animOn.value)
    ) {
        UserHeaderCard(
            isLoggedIn = isLoggedIn,
            username = username,
            compositeKey = compositeKey,
            onLoginClick = onLoginClick,
            onSettingsClick = onSettingsClick
        )
    }
}
