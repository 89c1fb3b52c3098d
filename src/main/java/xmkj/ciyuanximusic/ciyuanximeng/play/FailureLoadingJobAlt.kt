/*
 * Waits until at least errorMinDuration ms have passed since masterLoadStartTime, clears all five
 * loading flags, and only then passes a switch-failed notice with msg to DynamicIslandHost.show.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

internal suspend fun failureLoadingJobAlt(
    errorMinDuration: Long,
    msg: String,
    masterLoadStartTime: MutableState<Long>,
    showMasterLoading: MutableState<Boolean>,
    showZhenMasterLoading: MutableState<Boolean>,
    showPanoramaMasterLoading: MutableState<Boolean>,
    showAiMasterLoading: MutableState<Boolean>,
    showExclusiveAiMasterLoading: MutableState<Boolean>
) {
    val elapsed = System.currentTimeMillis() - masterLoadStartTime.value
    // If elapsed already exceeds errorMinDuration, the value clamps to 0 and no suspension
    // happens.
    val remaining = (errorMinDuration - elapsed).coerceAtLeast(0)
    if (remaining > 0) delay(remaining)
    showMasterLoading.value = false
    showZhenMasterLoading.value = false
    showPanoramaMasterLoading.value = false
    showAiMasterLoading.value = false
    showExclusiveAiMasterLoading.value = false
    DynamicIslandHost.show("切换失败: $msg")
}
