/*
 * Keeps the loading indicator up for at least minDuration ms after masterLoadStartTime, then hides
 * all five loading flags and announces the chosen label through DynamicIslandHost.show.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

internal suspend fun successLoadingJob(
    minDuration: Long,
    label: String,
    masterLoadStartTime: MutableState<Long>,
    showMasterLoading: MutableState<Boolean>,
    showZhenMasterLoading: MutableState<Boolean>,
    showPanoramaMasterLoading: MutableState<Boolean>,
    showAiMasterLoading: MutableState<Boolean>,
    showExclusiveAiMasterLoading: MutableState<Boolean>
) {
    // 加载提示至少显示 minDuration ms
    val elapsed = System.currentTimeMillis() - masterLoadStartTime.value
    // Example: minDuration 600 with 250 ms elapsed gives 350 ms of delay; with 900 ms elapsed,
    // -300 is clamped to 0.
    val remaining = (minDuration - elapsed).coerceAtLeast(0)
    if (remaining > 0) delay(remaining)
    showMasterLoading.value = false
    showZhenMasterLoading.value = false
    showPanoramaMasterLoading.value = false
    showAiMasterLoading.value = false
    showExclusiveAiMasterLoading.value = false
    DynamicIslandHost.show("已切换到 $label 音质~")
}
