/*
 * Runs one version check, publishing its result to Compose state and raising the update dialog
 * when an update is reported.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.VersionManager

suspend fun versionCheckTask(
    activity: MainActivity,
    versionInfo: androidx.compose.runtime.MutableState<AppApiService.VersionInfo>,
    showUpdateDialog: androidx.compose.runtime.MutableState<Boolean>,
    versionChecking: androidx.compose.runtime.MutableState<Boolean>
) {
    try {
        val info = VersionManager.checkVersionStatus(activity)
        versionInfo.value = info
        if (info.status == AppApiService.VersionStatus.UPDATE) {
            showUpdateDialog.value = true
        }
    } catch (e: Exception) {
    } finally {
        // Runs on success, failure and cancellation alike, so the checking flag ends false;
        // exceptions are swallowed.
        versionChecking.value = false
    }
}
