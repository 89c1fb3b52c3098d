/*
 * Pointer-input handler for the playlist sheet that passes each tap to handleDismiss, together
 * with the sheet's dismissing and visible states.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PlaylistSheetTapHandler(
    private val dismissing: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * detectTapGestures keeps listening while this pointer input is active, so each later tap
     * calls handleDismiss again.
     */
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onTap = { handleDismiss(dismissing, visible) })
    }
}
