/*
 * Uploads an avatar image off the main thread, then resets the caller's upload flags and reports
 * the outcome with a toast. On success with a URL, it updates both the shared avatarUrl state and
 * UserSession. Otherwise it shows the server's message or a substitute.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

suspend fun handleAvatarUpload(
    context: Context,
    isAdmin: Boolean,
    path: String,
    currentRole: String,
    uploading: MutableState<Boolean>,
    uploadType: MutableState<String>,
    avatarUrl: MutableState<String>
) {
    // Only the network call runs on IO. The toasts and state writes after it run on the caller's
    // dispatcher.
    val result = withContext(Dispatchers.IO) {
        AuthApi.uploadAvatar(UserSession.ciyuanxiId, UserSession.token, path, currentRole)
    }
    // The flags are cleared before the result is checked, so uploading ends on success and failure
    // alike.
    uploading.value = false
    uploadType.value = ""
    if (result.success) {
        val url = AuthApi.extractFileUrl(result.data)
        if (url.isNotEmpty()) {
            avatarUrl.value = url
            UserSession.updateAvatar(url)
            Toast.makeText(context, "头像更新成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "头像更新失败：服务端未返回URL", Toast.LENGTH_SHORT).show()
        }
    } else {
        // For admins, a server message containing a specific phrase is replaced with an
        // admin-specific hint. Everyone else sees the server message unchanged.
        val msg = if (isAdmin && result.msg.contains("不存在")) "管理员账号暂不支持头像上传，请联系超级管理员" else result.msg
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }
}
