/*
 * Shows the scan error on the dynamic island, using fallback text when the message is null, then
 * reports zero songs to onFinish.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

internal suspend fun startFullScanFailure(
    e: Exception,
    onFinish: (Int) -> Unit,
) {
    DynamicIslandHost.show("扫描失败：${e.message ?: "未知错误"} (╥﹏╥)")
    onFinish(0)
}
