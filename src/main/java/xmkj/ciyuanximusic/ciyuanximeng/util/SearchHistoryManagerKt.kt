/*
 * Gives Compose a state holding the stored history. The state is loaded only on first composition
 * and does not follow later saves, so callers pass it to refreshSearchHistory after any change.
 */
@file:JvmName("SearchHistoryManagerKt")

package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberSearchHistory(): MutableState<List<String>> {
    val context = LocalContext.current
    return remember { mutableStateOf(SearchHistoryManager.get(context)) }
}

fun refreshSearchHistory(state: MutableState<List<String>>, context: Context) {
    state.value = SearchHistoryManager.get(context)
}
