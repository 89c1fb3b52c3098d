/*
 * Pulls the signed-in user's cloud settings and applies them, but only once the activity is
 * initialized.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSettingsCloud

suspend fun cloudSettingsSync(activity: MainActivity) {
    if (!activity.isInitialized) return
    if (UserSession.isLoggedIn) {
        UserSettingsCloud.pullAndApply(activity)
    }
}
