/*
 * Requests a verification code for the current email value from AppApiService, always with type
 * reset_password.
 */
package xmkj.ciyuanximusic.ciyuanximeng.forget

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService

suspend fun sendCodeResult(
    // 发送验证码
    email: MutableState<String>
): AppApiService.ApiResult =
    AppApiService.sendVerifyCode(email = email.value, type = "reset_password")
