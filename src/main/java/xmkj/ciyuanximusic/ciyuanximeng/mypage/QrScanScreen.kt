/*
 * Runs a scan-to-log-in flow: entering the screen checks the camera permission, then opens the
 * ZXing scanner, and the scan result moves one string state through "scanning", "confirming",
 * "processing" and "done". Every state holder is created in QrScanScreen and handed by reference
 * to the helpers, so confirmLogin and cancelConfirm change the page by writing to those holders.
 * The stacked AnimatedVisibility blocks read the same holders to choose which panel is shown. A
 * result message is always set before the state becomes "done", because the result page only
 * renders resultMsg and resultSuccess.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.Manifest
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

// ============================================================
// 扫码登录 TV 页面
// 状态机：scanning -> confirming -> processing -> done
// ============================================================
// ====== 二次元马卡龙配色 ======
private val QrWhite = Color(0xFFFFFFFF)
private val QrCard = Color(0xFFFBFBFD)
private val QrBorder = Color(0xFFE8E8F0)
/**
 * Pink to purple is the gradient for the action buttons and for the failure icon, while a
 * successful result uses QrSuccess to QrBlue.
 */
private val QrPink = Color(0xFFFF8FA3)
private val QrPurple = Color(0xFFB58FFF)
private val QrBlue = Color(0xFF8FB8FF)
private val QrText = Color(0xFF3A3A4A)
private val QrTextLight = Color(0xFF8A8A9A)
private val QrSuccess = Color(0xFF4CAF8B)

@Composable
fun QrScanScreen(
    onBack: () -> Unit = {}
) {
    // The context is captured once here and passed into the non-composable helpers, which need it
    // for toasts.
    val context = LocalContext.current
    // This scope is tied to the composition, so any launched login work is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()

    // 状态: "scanning" | "confirming" | "processing" | "done"
    val pageState = remember { mutableStateOf("scanning") }
    // 扫到的二维码内容
    val scannedCode = remember { mutableStateOf("") }
    // 扫到的用户信息（用于确认展示）
    val scanUsername = remember { mutableStateOf("") }
    // 最终结果
    val resultMsg = remember { mutableStateOf("") }
    // Picks both the icon and the gradient of the result page, so it has to be written together
    // with resultMsg.
    val resultSuccess = remember { mutableStateOf(false) }
    val animReady = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { delay(60); animReady.value = true }

    // ====== ZXing 扫码回调 ======
    val scanLauncher = rememberLauncherForActivityResult(
        contract = ScanContract()
    ) { result: ScanIntentResult ->
        val raw = result.contents
        // A null or empty result skips the white page entirely and leaves the screen, so backing
        // out of the camera exits the whole flow.
        if (raw.isNullOrEmpty()) {
            // 没扫到（用户取消），返回上一页
            onBack(); return@rememberLauncherForActivityResult
        }
        // Whitespace around the decoded text is stripped before it goes to the handler.
        val code = raw.trim()

        // 扫到了！需要本机已登录
        val userId = UserSession.ciyuanxiId
        // Checks the local session before any network work, so a device that isn't logged in goes
        // straight to the failure page.
        if (userId.isEmpty()) {
            resultMsg.value = "本机未登录，无法扫码登录 TV"
            resultSuccess.value = false
            // The toast repeats the message that the result page also shows.
            pageState.value = "done"; showToast(context, resultMsg.value)
            return@rememberLauncherForActivityResult
        }

        // The activity-result callback isn't a coroutine, so the handling is launched in the
        // composition scope and receives all the state holders to update.
        scope.launch {
            // 在协程中处理扫到的二维码
            handleScanResult(code, userId, pageState, scannedCode, scanUsername, resultMsg, resultSuccess, context)
        }
    }

    // ====== 权限请求 ======
    val permLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) startScan(scanLauncher) else { resultMsg.value = "需要相机权限才能扫码哦 (｡•́︿•̀｡)"; resultSuccess.value = false; pageState.value = "done"; showToast(context, resultMsg.value) } }

    // 进入后立即尝试扫码或申请权限
    LaunchedEffect(Unit) {
        // This runs once per entry into composition: with the permission already granted the
        // scanner opens at once; otherwise the request callback either starts the scan or ends on
        // the failure page.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED) {
            startScan(scanLauncher)
        } else {
            permLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // ====== 全屏白色 UI ======
    Box(
        modifier = Modifier.fillMaxSize().statusBarsPadding().background(QrWhite), contentAlignment = Alignment.TopCenter
    ) {
        // ─── 顶部返回栏 ───
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // The top-left back button calls onBack without a ripple and is present in every
            // state.
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(QrCard).clickableNoRipple { onBack() },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp), tint = QrText)
            }
        }

        // ─── 确认登录页（带过渡动画） ───
        AnimatedVisibility(
            visible = pageState.value == "confirming" || pageState.value == "processing" && scannedCode.value.isNotEmpty(),
            enter = fadeIn(animationSpec = tween(300)) + scaleIn(
                animationSpec = tween(350, easing = EaseOutBack), initialScale = 0.92f
            ),
            exit = fadeOut(animationSpec = tween(200)) + scaleOut(
                animationSpec = tween(200), targetScale = 0.92f
            )
        ) {
            // The visibility condition reads as confirming || (processing && code not empty),
            // because && binds tighter than ||; so while confirmLogin is processing a scanned code
            // this panel stays up instead of the plain spinner.
            QrScanConfirmContent(scope, context, scanLauncher, scanUsername, pageState, scannedCode, resultSuccess, resultMsg)
        }

        // ─── 扫码取景框（带入场动画） ───
        AnimatedVisibility(
            visible = pageState.value == "scanning",
            enter = fadeIn(animationSpec = tween(300)),
            exit = fadeOut(animationSpec = tween(200))
        ) {
            // Shown as a placeholder behind the scanner activity while the state is "scanning".
            ScanningContent()
        }

        // ─── 加载中 ───
        AnimatedVisibility(
            visible = pageState.value == "processing" && scannedCode.value.isEmpty(),
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(200))
        ) {
            // Visible only while processing with no scanned code, which is the complement of the
            // confirm panel's processing case, so the two never overlap.
            ProcessingContent()
        }

        // ─── 结果页（成功/失败） ───
        AnimatedVisibility(
            visible = pageState.value == "done",
            enter = fadeIn(animationSpec = tween(300)) + slideInVertically(
                animationSpec = spring(stiffness = 400f)
            ) { it / 4 },
            exit = fadeOut(animationSpec = tween(200))
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // For example, resultSuccess true gives a green-to-blue circle with a check mark,
                // and false gives pink-to-purple with a cancel mark.
                Box(
                    modifier = Modifier.size(80.dp).clip(CircleShape).background(
                        brush = Brush.linearGradient(colors = if (resultSuccess.value) listOf(QrSuccess, QrBlue) else listOf(QrPink, QrPurple))
                    ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = if (resultSuccess.value) Icons.Filled.CheckCircle else Icons.Filled.Cancel,
                        contentDescription = null, modifier = Modifier.size(44.dp), tint = Color.White
                    )
                }
                Spacer(Modifier.height(20.dp))
                // Every path that sets "done" writes this message first: permission denied, no
                // local login, or the confirm outcome.
                Text(text = resultMsg.value, color = QrText, fontSize = 16.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
                Spacer(Modifier.height(28.dp))
                // The only action on the result page is leaving the screen; there is no retry from
                // here.
                Box(
                    modifier = Modifier.clip(RoundedCornerShape(18.dp)).background(brush = Brush.horizontalGradient(colors = listOf(QrPink, QrPurple)))
                        .padding(horizontal = 32.dp, vertical = 12.dp).clickableNoRipple { onBack() },
                    contentAlignment = Alignment.TopStart
                ) {
                    Text(text = "返回", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }
}

// ============================================================
// Modifier 扩展：无 Ripple 点击
// ============================================================
@Composable
private fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier {
    // Remembered so the same interaction source survives recompositions, which is also why this
    // modifier must be built inside a composable.
    val interactionSource = remember { MutableInteractionSource() }
    // A null indication removes the ripple while keeping normal click handling.
    return clickable(interactionSource = interactionSource, indication = null, onClick = onClick)
}

// ============================================================
// Toast 工具
// ============================================================
internal fun showToast(context: android.content.Context, msg: String) {
    // A short toast, used alongside the result page to echo the same message.
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

// ============================================================
// 启动 ZXing 扫码（仅扫二维码）
// ============================================================
private fun startScan(scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>) {
    // Restricting decoding to QR codes makes other barcode types go unrecognised; the camera is
    // index 0 and orientation stays locked.
    val options = ScanOptions().setDesiredBarcodeFormats(ScanOptions.QR_CODE)
        .setPrompt("将 TV 端的登录二维码对准取景框").setBeepEnabled(true).setOrientationLocked(true).setCameraId(0)
    // The decoded text comes back through the scanLauncher callback in QrScanScreen.
    scanLauncher.launch(options)
}

// ============================================================
// 确认登录 — 调接口 + 更新状态
// ============================================================
internal fun confirmLogin(
    scope: kotlinx.coroutines.CoroutineScope, scannedCode: MutableState<String>, pageState: MutableState<String>,
    resultSuccess: MutableState<Boolean>, resultMsg: MutableState<String>, context: android.content.Context
) {
    // Reads the session again at confirm time instead of trusting the earlier check.
    val userId = UserSession.ciyuanxiId
    // With no login or no scanned code the call silently does nothing, leaving the page in its
    // current state.
    if (userId.isEmpty() || scannedCode.value.isEmpty()) return
    scope.launch {
        // Switching to "processing" first lets the confirm panel keep showing, because scannedCode
        // is still non-empty.
        pageState.value = "processing"
        // The request runs on the IO dispatcher, so the main thread isn't blocked; it receives the
        // state holder itself rather than its current value.
        val r: AppApiService.ApiResult = withContext(Dispatchers.IO) { requestConfirmLogin(userId, scannedCode) }
        resultSuccess.value = r.success
        // For example, a failed result whose msg is "timeout" produces "登录失败：timeout".
        resultMsg.value = if (r.success) "TV 端登录成功啦~ (｡♥‿♥｡)" else "登录失败：${r.msg}"
        // Setting "done" hides the confirm panel and reveals the result page in the same step.
        pageState.value = "done"; showToast(context, resultMsg.value)
    }
}

// ============================================================
// 取消确认 — 回到扫码
// ============================================================
internal fun cancelConfirm(
    scannedCode: MutableState<String>, scanUsername: MutableState<String>, pageState: MutableState<String>,
    scanLauncher: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>
) { scannedCode.value = ""; scanUsername.value = ""; pageState.value = "scanning"; startScan(scanLauncher) }

// ============================================================
// 确认登录内容
// ============================================================
@Composable
internal fun ConfirmLoginContent(
    username: String, processing: Boolean, onConfirm: () -> Unit, onCancel: () -> Unit
) {
    // A stateless layout: it draws from username and processing and reports taps through the two
    // callbacks.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier.size(100.dp).clip(RoundedCornerShape(24.dp))
                .background(brush = Brush.linearGradient(colors = listOf(QrPink, QrPurple))),
            contentAlignment = Alignment.Center
        ){
            Icon(Icons.Filled.QrCodeScanner, null, modifier = Modifier.size(48.dp), tint = Color.White)
        }
        Spacer(Modifier.height(24.dp))
        Text("确认登录 TV 端？", color = QrText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        // An empty username falls back to a generic sentence, so the panel still reads correctly
        // when no name is known.
        Text(
            text = if (username.isNotEmpty()) "将把账号「$username」登录到 TV 端" else "确认后将把本机账号登录到 TV 端",
            color = QrTextLight, fontSize = 13.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(32.dp))

        // 确认按钮
        Box(
            modifier = Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(16.dp))
                .background(brush = if (processing) Brush.horizontalGradient(colors = listOf(QrTextLight, QrTextLight))
                else Brush.horizontalGradient(colors = listOf(QrPink, QrPurple)))
                .clickableNoRipple { if (!processing) onConfirm() }, contentAlignment = Alignment.Center
        ) {
            // While processing, a spinner replaces the label, the gradient turns grey and the tap
            // handler ignores clicks, which prevents a second submission.
            if (processing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp), color = Color.White, strokeWidth = 2.5.dp
                )
            } else {
                Text("确认登录", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            }
        }
        // The cancel button below also ignores taps while processing, so the user can't go back to
        // scanning during a pending request.
        Spacer(Modifier.height(12.dp))

        // 取消按钮
        Box(
            modifier = Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(16.dp))
                .background(QrCard).clickableNoRipple { if (!processing) onCancel() },
            contentAlignment = Alignment.Center
        ) { Text("取消", color = QrTextLight, fontSize = 15.sp, fontWeight = FontWeight.Medium) }
    }
}

// ============================================================
// 扫码中 / 处理中
// ============================================================
@Composable
private fun ScanningContent() {
    // Repeats the scanner's own prompt text so the page underneath matches what the scanner shows.
    Column(
        modifier = Modifier.fillMaxSize().padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(Icons.Filled.QrCodeScanner, null, modifier = Modifier.size(64.dp), tint = QrPurple)
        Spacer(Modifier.height(16.dp))
        Text("将 TV 端的登录二维码对准取景框", color = QrTextLight, fontSize = 14.sp, textAlign = TextAlign.Center)
    }
}

@Composable
private fun ProcessingContent() {
    // A centred spinner with no text, used only when processing without a scanned code.
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(36.dp), color = QrPink, strokeWidth = 3.dp)
    }
}
