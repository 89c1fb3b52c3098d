/*
 * Submits a scanned TV-login code with the user's ciyuanxiId and updates the shared page state. On
 * success the page moves to "confirming" with the code and username stored; on failure it moves to
 * "done" with a message and a toast.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService

internal suspend fun handleScanResult(
    code: String,
    ciyuanxiId: String,
    pageState: MutableState<String>,
    scannedCode: MutableState<String>,
    scanUsername: MutableState<String>,
    resultMsg: MutableState<String>,
    resultSuccess: MutableState<Boolean>,
    context: Context
) {
    // Set before the request so the UI can show progress while the call runs.
    pageState.value = "processing"

    // The network call runs on the IO dispatcher so it does not block the calling thread.
    val result = withContext(Dispatchers.IO) {
        AppApiService.scanTvLogin(code, ciyuanxiId)
    }

    if (result.success) {
        scannedCode.value = code
        // A missing data object or missing username both give an empty name.
        scanUsername.value = result.data?.optString("username", "") ?: ""
        pageState.value = "confirming"
    } else {
        resultMsg.value = "扫码失败：${result.msg}"
        resultSuccess.value = false
        pageState.value = "done"
        showToast(context, resultMsg.value)
    }
}
