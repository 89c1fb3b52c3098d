/*
 * Shows the confirmation step after a scan, with the username that handleScanResult stored.
 * Confirm and cancel forward the same shared state holders to confirmLogin and cancelConfirm. That
 * state must already hold the scanned code before this is shown, so confirming acts on the code
 * that was just scanned.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope

/**
 * Declared on AnimatedVisibilityScope so it can only be called inside an animated visibility
 * block. It reads scanUsername and pageState, so it recomposes when either changes.
 */
@Composable
internal fun AnimatedVisibilityScope.QrScanConfirmContent(
    scope: CoroutineScope,
    context: Context,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    scanUsername: MutableState<String>,
    pageState: MutableState<String>,
    scannedCode: MutableState<String>,
    resultSuccess: MutableState<Boolean>,
    resultMsg: MutableState<String>
) {
    // The busy flag is true only while pageState is exactly "processing".
    ConfirmLoginContent(
        username = scanUsername.value,
        processing = pageState.value == "processing",
        onConfirm = {
            confirmLogin(
                scope = scope,
                scannedCode = scannedCode,
                pageState = pageState,
                resultSuccess = resultSuccess,
                resultMsg = resultMsg,
                context = context
            )
        },
        onCancel = {
            cancelConfirm(
                scannedCode = scannedCode,
                scanUsername = scanUsername,
                pageState = pageState,
                scanLauncher = scanLauncher
            )
        }
    )
}
