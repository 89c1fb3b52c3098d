/*
 * Logs in by email and verification code, reading both states once and running the API call on the
 * IO dispatcher, off the caller's thread.
 */
package xmkj.ciyuanximusic.ciyuanximeng.login

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService

suspend fun requestCodeLogin(
    email: MutableState<String>,
    verifyCode: MutableState<String>
) : AppApiService.ApiResult  = withContext(Dispatchers.IO) {
    AppApiService.loginByCode(
        email.value,
        verifyCode.value
    )
}
