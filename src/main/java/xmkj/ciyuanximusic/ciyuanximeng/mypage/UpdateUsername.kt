/*
 * Sends the username state's current text and the given signature to AuthApi.updateProfile under
 * the session id and token, returning that call's result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

suspend fun updateUsername(
    username: MutableState<String>,
    signature: String
) =
    AuthApi.updateProfile(
        UserSession.ciyuanxiId,
        UserSession.token,
        username.value,
        signature
    )
