/*
 * Mirrors version status pushes into Compose state, so the UI tracks each new result.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.VersionManager

class VersionStatusListenerImpl(
    private val versionInfo: androidx.compose.runtime.MutableState<AppApiService.VersionInfo>,
    private val showUpdateDialog: androidx.compose.runtime.MutableState<Boolean>
) : VersionManager.VersionStatusListener {
    override fun onVersionStatusChanged(info: AppApiService.VersionInfo) {
        versionInfo.value = info
        // Never lowers the flag; once it is reset to false elsewhere, the next UPDATE status sets
        // it again.
        if (info.status == AppApiService.VersionStatus.UPDATE && !showUpdateDialog.value) {
            showUpdateDialog.value = true
        }
    }
}
