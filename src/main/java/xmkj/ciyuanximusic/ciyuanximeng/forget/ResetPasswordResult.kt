/*
 * Suspends while AppApiService resets the password using the current email, code and new-password
 * state values.
 */
package xmkj.ciyuanximusic.ciyuanximeng.forget

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService

suspend fun resetPasswordResult(
    // 重置密码
    email: MutableState<String>,
    verifyCode: MutableState<String>,
    newPassword: MutableState<String>
): AppApiService.ApiResult {
    // Each state is read once here, so later edits don't change this request.
    return AppApiService.resetPassword(
        email = email.value,
        verifyCode = verifyCode.value,
        newPassword = newPassword.value
    )
}
