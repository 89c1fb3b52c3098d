/*
 * Starts version monitoring: an immediate check in the given scope, polling through
 * VersionManager, and a listener that forwards each status change into the same Compose state.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.VersionManager

fun versionPollingSetup(
    scope: CoroutineScope, activity: MainActivity,
    versionInfo: androidx.compose.runtime.MutableState<AppApiService.VersionInfo>,
    showUpdateDialog: androidx.compose.runtime.MutableState<Boolean>,
    versionChecking: androidx.compose.runtime.MutableState<Boolean>
) {
    // Launched, not awaited, so polling and the listener are set up without waiting for the first
    // check.
    scope.launch { versionCheckTask(activity, versionInfo, showUpdateDialog, versionChecking) }
    VersionManager.startPolling(activity, 2L)
    val listener = VersionStatusListenerImpl(versionInfo, showUpdateDialog)
    VersionManager.addListener(listener)
    // The scope ends with the activity's composition, which then stops hearing the polls.
    scope.coroutineContext[Job]?.invokeOnCompletion { VersionManager.removeListener(listener) }
}
