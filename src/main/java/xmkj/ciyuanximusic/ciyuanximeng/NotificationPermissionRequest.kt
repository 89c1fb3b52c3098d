/*
 * Requests notification permission once when the activity flags it pending.
 */
package xmkj.ciyuanximusic.ciyuanximeng

fun notificationPermissionRequest(activity: MainActivity, launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>) {
    if (activity.pendingNotificationPermission) {
        try {
            launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
        } catch (e: Exception) {
        }
        // Cleared even if launch throws, so no retry follows.
        activity.pendingNotificationPermission = false
    }
}
