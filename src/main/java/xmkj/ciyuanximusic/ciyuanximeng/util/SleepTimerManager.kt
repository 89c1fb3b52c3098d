/*
 * Keeps one app-wide sleep timer whose remaining time, active flag and chosen minutes are Compose
 * state, so readers recompose as they change. start first cancels any running timer, then ticks
 * every second and, when done, resets the state and runs the given callback on the main
 * dispatcher. cancel resets the same state without running that callback.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch

object SleepTimerManager {
    var remainingMs by mutableLongStateOf(0L)
        private set

    var isActive by mutableStateOf(false)
        private set

    var selectedMinutes by mutableStateOf(0)
        private set

    private var timer: android.os.CountDownTimer? = null

    val presets = listOf(10, 15, 20, 30, 45, 60, 90)

    fun start(minutes: Int, onPause: () -> Unit) {
        cancel()
        selectedMinutes = minutes
        // The Long literal keeps the product Long, so 90 minutes gives 5,400,000 ms.
        remainingMs = minutes * 60_000L
        isActive = true

        timer = object : android.os.CountDownTimer(remainingMs, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                remainingMs = millisUntilFinished
            }

            override fun onFinish() {
                remainingMs = 0
                isActive = false
                selectedMinutes = 0
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.Main).launch {
                    onPause()
                }
            }
        }.start()
    }

    fun cancel() {
        timer?.cancel()
        timer = null
        remainingMs = 0L
        isActive = false
        selectedMinutes = 0
    }

    fun formatRemaining(): String {
        if (!isActive || remainingMs <= 0) return ""
        // Division truncates, so 125,900 ms becomes 125 s and is shown as "02:05".
        val totalSec = remainingMs / 1000
        val min = totalSec / 60
        val sec = totalSec % 60
        return "%02d:%02d".format(min, sec)
    }
}
