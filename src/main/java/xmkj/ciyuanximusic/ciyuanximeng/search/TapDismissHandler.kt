package xmkj.ciyuanximusic.ciyuanximeng.search

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Runs handleDismiss with the same two state holders after each completed tap within this
 * pointer-input region.
 */
internal class TapDismissHandler(
    private val dismissingDelegate: MutableState<Boolean>,
    private val visibleDelegate: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        return detectTapGestures(
            onTap = { handleDismiss(dismissingDelegate, visibleDelegate) }
        )
    }
}

/**
 * Starts the sheet's exit: repeat calls do nothing, so the exit animation and the dismissal run once.
 */
internal fun handleDismiss(dismissing: MutableState<Boolean>, visible: MutableState<Boolean>) {
    if (dismissing.value) return
    dismissing.value = true
    visible.value = false
}
