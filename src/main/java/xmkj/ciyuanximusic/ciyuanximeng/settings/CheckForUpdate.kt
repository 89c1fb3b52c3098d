/*
 * Runs a version check and tells the user the result with a toast. It must be called from a
 * coroutine because it is a suspend function. Each VersionStatus shown maps to one toast message.
 * Whatever happens, it clears the shared checkingUpdate flag when it finishes.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.widget.Toast

internal suspend fun checkVersionUpdate(context: android.content.Context, checkingUpdate: androidx.compose.runtime.MutableState<Boolean>) {
    try {
        // Any exception from the status lookup skips the when block and shows the generic failure
        // toast instead.
        val versionInfo = xmkj.ciyuanximusic.ciyuanximeng.util.VersionManager.checkVersionStatus(context)
        // Several messages point the user to the home screen or to a popup, which this function
        // does not show itself.
        when (versionInfo.status) {
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.NORMAL -> {
                Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show()
            }
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.UPDATE -> {
                Toast.makeText(context, "发现新版本 v${versionInfo.latestVersion}，请前往首页更新~", Toast.LENGTH_LONG).show()
            }
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.FORCE_UPDATE -> {
                Toast.makeText(context, "当前版本需要强制更新，请在弹出的界面中下载最新版本", Toast.LENGTH_LONG).show()
            }
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.GROUP_UPDATE -> {
                Toast.makeText(context, "请更新到最新版本，详见弹出的提示界面", Toast.LENGTH_LONG).show()
            }
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.DISABLED -> {
                Toast.makeText(context, "该版本已被停用: ${versionInfo.message}", Toast.LENGTH_LONG).show()
            }
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.CRASH -> {
                Toast.makeText(context, "该版本存在问题，请更新后使用", Toast.LENGTH_LONG).show()
            }
        }
    } catch (e: Exception) {
        Toast.makeText(context, "检测失败，请稍后重试", Toast.LENGTH_SHORT).show()
    } finally {
        // Resetting the flag in finally means an exception from the check cannot leave it stuck at
        // true.
        checkingUpdate.value = false
    }
}
