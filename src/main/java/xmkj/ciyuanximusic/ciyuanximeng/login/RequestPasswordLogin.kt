/*
 * Logs in with username and password on the IO dispatcher; both states are read once there, and
 * the API result is returned unchanged.
 */
package xmkj.ciyuanximusic.ciyuanximeng.login

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService

suspend fun requestPasswordLogin(
    username: MutableState<String>,
    password: MutableState<String>
): AppApiService.ApiResult = withContext(Dispatchers.IO) {
    AppApiService.userLogin(
        username.value,
        password.value
    )
}
