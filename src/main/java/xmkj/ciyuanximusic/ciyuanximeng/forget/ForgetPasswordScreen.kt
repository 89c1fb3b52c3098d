/*
 * Shows a two-step password reset form in Compose. Step 1 takes an email and requests a
 * verification code. Step 2 takes that code plus a new password typed twice, then submits the
 * reset. The form fields, current step, loading flag and resend countdown are all remembered state
 * local to ForgetPasswordScreen. Two nested handlers validate the input, run sendCodeResult or
 * resetPasswordResult on Dispatchers.IO, and turn the returned ApiResult into a toast and a state
 * change. A successful code request moves the form to step 2 and starts a 60-second countdown. A
 * successful reset calls onResetSuccess. The header fades in once, as PageAnimationSettings
 * allows.
 */
package xmkj.ciyuanximusic.ciyuanximeng.forget

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

private val DreamWhite = Color(0xFFFFFFFF)
private val DreamCard = Color(0xFFFBFBFD)
private val DreamBorder = Color(0xFFE8E8F0)
private val DreamPink = Color(0xFFFF8FA3)
private val DreamPurple = Color(0xFFB58FFF)
/**
 * DreamText and DreamTextMuted are internal, so other files in the module can use them; the other
 * colours are private to this file.
 */
internal val DreamText = Color(0xFF3A3A4A)
private val DreamTextLight = Color(0xFF8A8A9A)
internal val DreamTextMuted = Color(0xFFB0B0C0)

/**
 * onBack runs from both the system back gesture and the top-left arrow. onResetSuccess runs only
 * after a successful reset result, right after its toast. Both default to no-ops.
 */
@Composable
fun ForgetPasswordScreen(
    onBack: () -> Unit = {},
    onResetSuccess: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val screenInfo = rememberScreenInfo()

    // A value of 1 shows only the email form; any other value shows the full reset form. Only
    // handleSendCode changes it, to 2. Nothing here sets it back, so back navigation leaves the
    // screen rather than returning to step 1.
    var currentStep by remember { mutableStateOf(1) }
    // Starts false so AnimatedVisibility below sees a false-to-true change and plays its enter
    // transition.
    val animReady = remember { mutableStateOf(false) }
    // Keyed on Unit, so this runs once each time the screen enters composition. With animations
    // on, the 50 ms wait lets the header compose hidden before it is revealed. With them off, the
    // flag flips at once and the zero-length fades show the header immediately.
    LaunchedEffect(Unit) {
        if (PageAnimationSettings.enabled.value) {
            delay(50)
        }
        animReady.value = true
    }

    // The MutableState holders for email, verification code and new password are kept in vals
    // because the handlers pass the holders themselves, not their strings, to sendCodeResult and
    // resetPasswordResult. confirmPassword has no such holder because it is only compared locally.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val verifyCodeState = remember { mutableStateOf("") }
    var verifyCode by verifyCodeState
    val newPasswordState = remember { mutableStateOf("") }
    var newPassword by newPasswordState
    var confirmPassword by remember { mutableStateOf("") }
    // countdown is the number of seconds left before a resend is allowed, and 0 means allowed.
    // isLoading is true only while one request is in flight; it disables the buttons.
    var countdown by remember { mutableStateOf(0) }
    var isLoading by remember { mutableStateOf(false) }

    // Ticks the resend countdown down once per second
    LaunchedEffect(countdown) {
        if (countdown > 0) { delay(1000); countdown-- }
    }

    BackHandler { onBack() }

    // Every validation failure, success and server message in this screen is reported through this
    // short toast.
    fun showToast(msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    // Checks run in order: empty email, then a pattern check (for example "abc" fails), then a
    // countdown still running, which returns without any toast.
    fun handleSendCode() {
        if (email.isEmpty()) { showToast("请输入邮箱"); return }
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) { showToast("邮箱格式不正确"); return }
        if (countdown > 0) return
        // The coroutine belongs to the composition's scope, so it is cancelled if the screen
        // leaves composition. The code after withContext resumes on the scope's own dispatcher,
        // where state writes are made.
        scope.launch {
            isLoading = true
            // A thrown exception becomes a failed ApiResult, so a single branch shows its message.
            // A null exception message falls back to the generic error text.
            val result = withContext(Dispatchers.IO) {
                try {
                    sendCodeResult(emailState)
                } catch (e: Exception) {
                    AppApiService.ApiResult(false, 0, e.message ?: "网络错误")
                }
            }
            // Cleared before branching, so both success and failure re-enable the buttons.
            isLoading = false
            if (result.success) {
                showToast("验证码已发送")
                // Setting 60 restarts the keyed LaunchedEffect on each change: 60 becomes 59 after
                // one second, and so on down to 0, where no further delay runs. The labels show
                // "60s" down to "1s", and sending unlocks about a minute later.
                countdown = 60
                currentStep = 2
            } else {
                showToast(result.msg)
            }
        }
    }

    // The email is checked again because it stays editable in step 2. For the password, "12345" (5
    // chars) is rejected, "123456" passes, and an empty string has length 0 so it fails too.
    // Strings are compared untrimmed, so a trailing space makes the two passwords differ.
    fun handleResetPassword() {
        if (email.isEmpty() || !android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) { showToast("邮箱格式不正确"); return }
        if (verifyCode.isEmpty()) { showToast("请输入验证码"); return }
        if (newPassword.isEmpty() || newPassword.length < 6) { showToast("密码长度至少6位"); return }
        if (newPassword != confirmPassword) { showToast("两次密码不一致"); return }
        scope.launch {
            isLoading = true
            val result = withContext(Dispatchers.IO) {
                try {
                    // The three state holders are handed over rather than their current strings.
                    resetPasswordResult(emailState, verifyCodeState, newPasswordState)
                } catch (e: Exception) {
                    AppApiService.ApiResult(false, 0, e.message ?: "网络错误")
                }
            }
            isLoading = false
            // isLoading is already false here. The form fields are not cleared before
            // onResetSuccess runs.
            if (result.success) {
                showToast("密码修改成功")
                onResetSuccess()
            } else {
                showToast(result.msg)
            }
        }
    }

    // navigationBarsPadding and imePadding shrink the content area, so the on-screen keyboard
    // pushes the form up instead of covering it.
    Box(
        modifier = Modifier.fillMaxSize().navigationBarsPadding().imePadding().background(DreamWhite),
        contentAlignment = Alignment.TopCenter
    ) {
        // Drawn first, so the Column after it paints on top. The band is 200 dp tall in landscape
        // and 400 dp in portrait, fading into white at its bottom edge.
        Box(
            modifier = Modifier.fillMaxWidth().height(if (screenInfo.isLandscape) 200.dp else 400.dp)
                .background(Brush.verticalGradient(listOf(DreamPink.copy(alpha = 0.2f), DreamPurple.copy(alpha = 0.12f), DreamWhite)))
        )

        // statusBarsPadding sits on this Column only, so the gradient band still reaches the top
        // edge behind the status bar. contentMaxWidth caps the form width on wide screens.
        Column(modifier = Modifier.fillMaxSize().contentMaxWidth(screenInfo.contentMaxWidth).statusBarsPadding()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp).height(screenInfo.topBarHeight),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // clip comes before clickable so the press ripple stays inside the 12 dp rounded
                // square.
                Box(modifier = Modifier.size(36.dp).clip(RoundedCornerShape(12.dp)).clickable { onBack() }, contentAlignment = Alignment.Center) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp), tint = DreamText)
                }
            }

            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(top = 12.dp)) {

                // The enter spec combines three effects with +, and they run together: a spring
                // slide from 30 px above, a 400 ms fade and a scale-up from 0.96. With animations
                // disabled, both enter and exit become zero-length fades.
                AnimatedVisibility(
                    visible = animReady.value,
                    enter = if (PageAnimationSettings.enabled.value) {
                        slideInVertically(animationSpec = spring(Spring.DampingRatioNoBouncy, Spring.StiffnessMediumLow), initialOffsetY = { -30 }) +
                            fadeIn(animationSpec = tween(400, easing = EaseInOutCubic)) + scaleIn(animationSpec = tween(360, easing = EaseOutBack), initialScale = 0.96f)
                    } else fadeIn(animationSpec = tween(0)),
                    exit = if (PageAnimationSettings.enabled.value) {
                        slideOutVertically(animationSpec = tween(220, easing = EaseInCubic), targetOffsetY = { -30 }) +
                            fadeOut(animationSpec = tween(180, easing = EaseInCubic)) + scaleOut(animationSpec = tween(220, easing = EaseInCubic), targetScale = 0.96f)
                    } else fadeOut(animationSpec = tween(0))
                ) {
                    Text(
                        text = "重置密码",
                        fontSize = 26.sp, fontWeight = FontWeight.Bold, color = DreamText
                    )
                }

                // This matches the title's spec but slides only 20 px, and its fade and scale
                // start 60 ms later, so the subtitle trails the title. The spring slide has no
                // delay.
                AnimatedVisibility(
                    visible = animReady.value,
                    enter = if (PageAnimationSettings.enabled.value) {
                        slideInVertically(animationSpec = spring(Spring.DampingRatioNoBouncy, Spring.StiffnessMediumLow), initialOffsetY = { -20 }) +
                            fadeIn(animationSpec = tween(400, delayMillis = 60, easing = EaseInOutCubic)) + scaleIn(animationSpec = tween(360, delayMillis = 60, easing = EaseOutBack), initialScale = 0.96f)
                    } else fadeIn(animationSpec = tween(0)),
                    exit = if (PageAnimationSettings.enabled.value) {
                        slideOutVertically(animationSpec = tween(220, easing = EaseInCubic), targetOffsetY = { -20 }) +
                            fadeOut(animationSpec = tween(180, easing = EaseInCubic)) + scaleOut(animationSpec = tween(220, easing = EaseInCubic), targetScale = 0.96f)
                    } else fadeOut(animationSpec = tween(0))
                ) {
                    // The subtitle text switches with currentStep, so it changes as soon as a code
                    // request succeeds.
                    Text(
                        text = if (currentStep == 1) "输入邮箱地址，获取验证码" else "重置您的登录密码",
                        fontSize = 13.sp, color = DreamTextLight, modifier = Modifier.padding(top = 6.dp)
                    )
                }

                Spacer(modifier = Modifier.height(32.dp))

                // The shadow comes before the clip, which would cut it off; the card is clipped
                // before its background is drawn, so the background follows the 20 dp rounded shape.
                Column(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp)
                        .shadow(4.dp, RoundedCornerShape(20.dp), ambientColor = DreamPink.copy(alpha = 0.1f), spotColor = DreamPink.copy(alpha = 0.1f))
                        .clip(RoundedCornerShape(20.dp)).background(DreamCard)
                        .padding(horizontal = 20.dp, vertical = 24.dp)
                ) {
                    // Step 1 shows only the email field and one send button. The else branch holds
                    // the whole reset form.
                    if (currentStep == 1) {
                        Text("邮箱", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = DreamTextLight, modifier = Modifier.padding(bottom = 8.dp))
                        OutlinedTextField(
                            value = email, onValueChange = { email = it },
                            modifier = Modifier.fillMaxWidth().height(screenInfo.buttonHeight),
                            placeholder = { Text("输入邮箱地址", fontSize = 15.sp, color = DreamTextMuted) },
                            singleLine = true, shape = RoundedCornerShape(12.dp),
                            colors = TextFieldDefaults.colors(focusedTextColor = DreamText, unfocusedTextColor = DreamText, focusedContainerColor = DreamWhite, unfocusedContainerColor = DreamWhite, cursorColor = DreamPink, focusedIndicatorColor = DreamPink, unfocusedIndicatorColor = DreamBorder)
                        )
                        Spacer(modifier = Modifier.height(24.dp))
                        // The button is greyed while loading or counting down, and clickable only
                        // when not loading and countdown is exactly 0. The clip before the
                        // background gives the 25 dp pill shape.
                        Box(
                            modifier = Modifier.fillMaxWidth().height(screenInfo.buttonHeight).clip(RoundedCornerShape(25.dp))
                                .background(if (!isLoading && countdown <= 0) Brush.horizontalGradient(listOf(DreamPink, DreamPurple)) else Brush.horizontalGradient(listOf(DreamTextMuted, DreamTextMuted)))
                                .shadow(6.dp, ambientColor = DreamPink.copy(alpha = 0.2f), spotColor = DreamPink.copy(alpha = 0.4f))
                                .then(if (!isLoading && countdown == 0) Modifier.clickable { handleSendCode() } else Modifier),
                            contentAlignment = Alignment.Center
                        ) {
                            // Loading takes priority over the countdown label, which takes
                            // priority over the default text. After a send, "60s …" counts down
                            // until the default returns.
                            Text(
                                text = if (isLoading) "请稍候..." else if (countdown > 0) "${countdown}s 后重新发送" else "获取验证码",
                                fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White
                            )
                        }
                    } else {
                        // Step 2 shows the same email state again, so the address typed in step 1
                        // carries over and can still be edited before resending or resetting.
                        Text("邮箱", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = DreamTextLight, modifier = Modifier.padding(bottom = 8.dp))
                        OutlinedTextField(
                            value = email, onValueChange = { email = it },
                            modifier = Modifier.fillMaxWidth().height(screenInfo.buttonHeight),
                            placeholder = { Text("输入注册邮箱", fontSize = 15.sp, color = DreamTextMuted) },
                            singleLine = true, shape = RoundedCornerShape(12.dp),
                            colors = TextFieldDefaults.colors(focusedTextColor = DreamText, unfocusedTextColor = DreamText, focusedContainerColor = DreamWhite, unfocusedContainerColor = DreamWhite, cursorColor = DreamPink, focusedIndicatorColor = DreamPink, unfocusedIndicatorColor = DreamBorder)
                        )

                        Spacer(modifier = Modifier.height(14.dp))

                        Text("邮箱验证码", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = DreamTextLight, modifier = Modifier.padding(bottom = 8.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the code field all of the row width left after the
                            // send button and its 10 dp gap.
                            OutlinedTextField(
                                value = verifyCode, onValueChange = { verifyCode = it },
                                modifier = Modifier.weight(1f).height(screenInfo.buttonHeight),
                                placeholder = { Text("验证码", fontSize = 15.sp, color = DreamTextMuted) },
                                singleLine = true, shape = RoundedCornerShape(12.dp),
                                colors = TextFieldDefaults.colors(focusedTextColor = DreamText, unfocusedTextColor = DreamText, focusedContainerColor = DreamWhite, unfocusedContainerColor = DreamWhite, cursorColor = DreamPink, focusedIndicatorColor = DreamPink, unfocusedIndicatorColor = DreamBorder)
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            // The compact resend button uses the same guards as step 1. Its label
                            // shows only the remaining seconds and has no loading text.
                            Box(
                                modifier = Modifier.height(screenInfo.buttonHeight).clip(RoundedCornerShape(12.dp))
                                    .background(if (countdown <= 0 && !isLoading) Brush.horizontalGradient(listOf(DreamPink, DreamPurple)) else Brush.horizontalGradient(listOf(DreamTextMuted, DreamTextMuted)))
                                    .padding(horizontal = 14.dp)
                                    .then(if (countdown == 0 && !isLoading) Modifier.clickable { handleSendCode() } else Modifier),
                                contentAlignment = Alignment.Center
                            ) {
                                Text(if (countdown > 0) "${countdown}s" else "发送验证码", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color.White)
                            }
                        }

                        Spacer(modifier = Modifier.height(14.dp))

                        Text("新密码", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = DreamTextLight, modifier = Modifier.padding(bottom = 8.dp))
                        // PasswordVisualTransformation masks only what is drawn; newPassword holds
                        // the text exactly as typed.
                        OutlinedTextField(
                            value = newPassword, onValueChange = { newPassword = it },
                            modifier = Modifier.fillMaxWidth().height(screenInfo.buttonHeight),
                            placeholder = { Text("请输入新密码", fontSize = 15.sp, color = DreamTextMuted) },
                            singleLine = true, visualTransformation = PasswordVisualTransformation(),
                            shape = RoundedCornerShape(12.dp),
                            colors = TextFieldDefaults.colors(focusedTextColor = DreamText, unfocusedTextColor = DreamText, focusedContainerColor = DreamWhite, unfocusedContainerColor = DreamWhite, cursorColor = DreamPink, focusedIndicatorColor = DreamPink, unfocusedIndicatorColor = DreamBorder)
                        )

                        Spacer(modifier = Modifier.height(14.dp))

                        Text("确认新密码", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = DreamTextLight, modifier = Modifier.padding(bottom = 8.dp))
                        // handleResetPassword compares this value to newPassword character for
                        // character.
                        OutlinedTextField(
                            value = confirmPassword, onValueChange = { confirmPassword = it },
                            modifier = Modifier.fillMaxWidth().height(screenInfo.buttonHeight),
                            placeholder = { Text("请再次输入新密码", fontSize = 15.sp, color = DreamTextMuted) },
                            singleLine = true, visualTransformation = PasswordVisualTransformation(),
                            shape = RoundedCornerShape(12.dp),
                            colors = TextFieldDefaults.colors(focusedTextColor = DreamText, unfocusedTextColor = DreamText, focusedContainerColor = DreamWhite, unfocusedContainerColor = DreamWhite, cursorColor = DreamPink, focusedIndicatorColor = DreamPink, unfocusedIndicatorColor = DreamBorder)
                        )

                        Spacer(modifier = Modifier.height(24.dp))

                        // Only isLoading disables this button, not the countdown, so a reset can
                        // be submitted while the resend timer is still running.
                        Box(
                            modifier = Modifier.fillMaxWidth().height(screenInfo.buttonHeight).clip(RoundedCornerShape(25.dp))
                                .background(if (isLoading) Brush.horizontalGradient(listOf(DreamTextMuted, DreamTextMuted)) else Brush.horizontalGradient(listOf(DreamPink, DreamPurple)))
                                .shadow(6.dp, ambientColor = DreamPink.copy(alpha = 0.2f), spotColor = DreamPink.copy(alpha = 0.4f))
                                .then(if (!isLoading) Modifier.clickable { handleResetPassword() } else Modifier),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(if (isLoading) "请稍候..." else "重置密码", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                        }
                    }
                }
            }

            // Takes up the remaining column height, keeping the header and card pinned toward the
            // top.
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}
