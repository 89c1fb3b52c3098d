/*
 * Holds a loading indicator open for a minimum span measured from masterLoadStartTime, then clears
 * five loading flags and posts a switch-failed notice carrying msg.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

internal suspend fun failureLoadingJob(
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
    // 加载提示至少显示 errorMinDuration ms 后再关闭
    val remaining = (errorMinDuration - elapsed).coerceAtLeast(0)
    if (remaining > 0) delay(remaining)
    // All five flags drop before the notice is posted.
    showMasterLoading.value = false
    showZhenMasterLoading.value = false
    showPanoramaMasterLoading.value = false
    showAiMasterLoading.value = false
    showExclusiveAiMasterLoading.value = false
    DynamicIslandHost.show("切换失败: $msg")
}
