package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService

/** 发送确认登录请求 */
internal suspend fun requestConfirmLogin(
    ciyuanxiId: String,
    scannedCode: MutableState<String>
): AppApiService.ApiResult = AppApiService.confirmTvLogin(scannedCode.value, ciyuanxiId)
