/*
 * Runs a background-image upload off the main thread, then reports the result to the user and to
 * shared state. On success, the URL extracted from the response data becomes the new background in
 * both the UI state and the session. On failure, a toast shows the server message.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

internal suspend fun applyBackgroundUpload(
    context: Context,
    isAdmin: Boolean,
    path: String,
    currentRole: String,
    uploading: MutableState<Boolean>,
    uploadType: MutableState<String?>,
    backgroundUrl: MutableState<String>
) {
    val result = withContext(Dispatchers.IO) {
        uploadBackgroundResult(path, currentRole)
    }

    // Both flags are cleared before any branch, so the uploading state ends even when the upload
    // fails or returns no URL.
    uploading.value = false
    uploadType.value = ""

    if (result.success) {
        val extractedUrl = AuthApi.extractFileUrl(result.data)

        if (extractedUrl.isNotEmpty()) {
            backgroundUrl.value = extractedUrl
            UserSession.updateBackground(extractedUrl)
            Toast.makeText(context, "背景更新成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "背景更新失败：服务端未返回URL", Toast.LENGTH_SHORT).show()
        }
    } else {
        val errorMsg = if (isAdmin && result.msg.contains("不存在")) {
            "管理员账号暂不支持背景上传，请联系超级管理员"
        } else {
            result.msg
        }
        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
    }
}
