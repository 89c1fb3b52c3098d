/*
 * Requests a verification code for an email on the IO dispatcher.
 */
package xmkj.ciyuanximusic.ciyuanximeng.login

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService

suspend fun requestVerifyCode(
    targetEmail: String,
    isLoginMode: MutableState<Boolean>
): AppApiService.ApiResult = withContext(Dispatchers.IO) {
    // The mode flag picks the purpose: true sends "login", false sends "register".
    AppApiService.sendVerifyCode(
        targetEmail,
        if (isLoginMode.value) "login" else "register"
    )
}
