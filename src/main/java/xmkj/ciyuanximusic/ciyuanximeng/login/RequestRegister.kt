/*
 * Registers an account on the IO dispatcher, reading username, password, email and verification
 * code from their states at call time and returning the API result as is.
 */
package xmkj.ciyuanximusic.ciyuanximeng.login

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService

suspend fun requestRegister(
    username: MutableState<String>,
    password: MutableState<String>,
    email: MutableState<String>,
    verifyCode: MutableState<String>
): AppApiService.ApiResult  = withContext(Dispatchers.IO) {
    AppApiService.register(
        username.value,
        password.value,
        email.value,
        verifyCode.value
    )
}
