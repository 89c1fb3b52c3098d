/*
 * Suspends for whatever is left of minDuration since masterLoadStartTime, then sets the five
 * loading flags to false and passes a switched-to-label notice to DynamicIslandHost.show.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

internal suspend fun successLoadingJobAlt(
    minDuration: Long,
    label: String,
    masterLoadStartTime: MutableState<Long>,
    showMasterLoading: MutableState<Boolean>,
    showZhenMasterLoading: MutableState<Boolean>,
    showPanoramaMasterLoading: MutableState<Boolean>,
    showAiMasterLoading: MutableState<Boolean>,
    showExclusiveAiMasterLoading: MutableState<Boolean>
) {
    val elapsed = System.currentTimeMillis() - masterLoadStartTime.value
    // Clamped at 0, so a load already slower than minDuration ends at once without calling delay.
    val remaining = (minDuration - elapsed).coerceAtLeast(0)
    if (remaining > 0) delay(remaining)
    showMasterLoading.value = false
    showZhenMasterLoading.value = false
    showPanoramaMasterLoading.value = false
    showAiMasterLoading.value = false
    showExclusiveAiMasterLoading.value = false
    DynamicIslandHost.show("已切换到 $label 音质~")
}
