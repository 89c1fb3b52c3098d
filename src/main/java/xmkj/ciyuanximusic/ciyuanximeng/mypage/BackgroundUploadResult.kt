/*
 * Uploads a background image for the session user and returns the raw API result for the caller to
 * handle.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

suspend fun uploadBackgroundResult(path: String, currentRole: String): AuthApi.ApiResult {
    return AuthApi.uploadBackground(UserSession.ciyuanxiId, UserSession.token, path, currentRole)
}
