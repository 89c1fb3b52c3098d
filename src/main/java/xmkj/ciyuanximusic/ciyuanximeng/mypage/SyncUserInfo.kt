/*
 * Fetches the user's profile with AuthApi.getUserInfo on the IO dispatcher and copies its fields
 * into UserSession when the result reports success with data. Any exception is caught and dropped,
 * so a failed call leaves UserSession as it was and the caller sees no error.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

suspend fun syncUserInfo(ciyuanxiId: String, token: String) {
    try {
        val result = withContext(Dispatchers.IO) {
            AuthApi.getUserInfo(ciyuanxiId, token)
        }
        
        if (result.success && result.data != null) {
            val data = result.data
            val avatarUrl = data.optString("avatar_url", "")
            val backgroundUrl = data.optString("background_url", "")
            val listenDuration = data.optInt("listen_duration", 0)
            val uniqueSongsCount = data.optInt("unique_songs_count", 0)
            // Only exactly 1 counts as a pretty id; a missing field or any other number gives
            // false.
            val isPretty = data.optInt("is_pretty_id", 0) == 1
            val serverCiyuanxiId = data.optString("ciyuanxi_id", "")
            val role = data.optString("role", "")
            // -1 表示服务器未返回 master_quota
            val newMasterQuota = data.optInt("master_quota", -1)
            
            val oldAvatar = UserSession.avatarUrl
            val oldBackground = UserSession.backgroundUrl
            
            // A missing avatar_url yields an empty string, which then replaces a stored avatar.
            if (avatarUrl != oldAvatar) {
                UserSession.updateAvatar(avatarUrl)
            }
            
            if (backgroundUrl != oldBackground) {
                UserSession.updateBackground(backgroundUrl)
            }
            
            if (serverCiyuanxiId.isNotEmpty()) {
                UserSession.updateCiyuanxiId(serverCiyuanxiId)
            }
            
            // Written whenever data arrives, so absent fields reset these to 0 or false.
            UserSession.updateListenDuration(listenDuration)
            UserSession.updateUniqueSongsCount(uniqueSongsCount)
            UserSession.updatePrettyId(isPretty)
            
            // Zero is a real quota and is stored.
            if (newMasterQuota >= 0) {
                UserSession.updateMasterQuota(newMasterQuota)
            }
            
            if (role.isNotEmpty()) {
                UserSession.updateRole(role)
            }
        }
    } catch (e: Exception) {
        // 静默失败
    }
}
