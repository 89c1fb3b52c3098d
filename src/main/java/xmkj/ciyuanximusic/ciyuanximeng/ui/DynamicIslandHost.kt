/*
 * Holds one optional message in Compose state and clears it on the main looper 1500 ms after each
 * show, or at once on hide.
 */
package xmkj.ciyuanximusic.ciyuanximeng.ui

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.mutableStateOf

object DynamicIslandHost {
    private var messageState = mutableStateOf<String?>(null)
    private val handler = Handler(Looper.getMainLooper())
    private val hideRunnable = Runnable { messageState.value = null }

    val currentMessage: String?
        get() = messageState.value

    fun show(message: String) {
        // Cancelling first gives each new message the full delay, not an earlier timer's
        // remainder.
        handler.removeCallbacks(hideRunnable)
        messageState.value = message
        handler.postDelayed(hideRunnable, 1500)
    }

    fun hide() {
        handler.removeCallbacks(hideRunnable)
        messageState.value = null
    }
}
