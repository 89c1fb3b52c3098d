/*
 * Renders a screen that switches between logging in and registering, with login split further into
 * a password form and an email-code form, and runs the sign-in request for both login forms.
 * LoginScreen keeps every field in a remembered MutableState and also reads it through a delegated
 * var. This lets the same state objects be passed to handleLogin, handleRegister and
 * handleSendCode, which live outside the composable and write back the loading, countdown and mode
 * flags. The main button calls handleLogin or handleRegister depending on the mode. handleLogin
 * validates the fields, launches a coroutine in the screen's scope and makes the request on
 * Dispatchers.IO; on success it stores the session in UserSession, calls
 * MasterQuotaManager.onLoginSync, shows a toast and invokes onLoginSuccess. The countdown state
 * drives a one-second ticker that keeps the send-code buttons locked until it reaches zero.
 */
package xmkj.ciyuanximusic.ciyuanximeng.login

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.MutableState
import android.content.Context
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
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

/**
 * Palette used by every element on this screen. Pink and purple together form the gradient for the
 * active tab, the enabled buttons and the header wash. The muted grey replaces that gradient on
 * disabled buttons and also colours placeholder text.
 */
private val DreamWhite = Color(0xFFFFFFFF)

private val DreamCard = Color(0xFFFBFBFD)

private val DreamBorder = Color(0xFFE8E8F0)

private val DreamPink = Color(0xFFFF8FA3)

private val DreamPurple = Color(0xFFB58FFF)

private val DreamText = Color(0xFF3A3A4A)

private val DreamTextLight = Color(0xFF8A8A9A)

private val DreamTextMuted = Color(0xFFB0B0C0)

/**
 * All three callbacks default to no-ops, so a caller that omits one gets a control that does
 * nothing when tapped. onBack is wired to the top-left arrow, onLoginSuccess is passed only to
 * handleLogin, and onForgetPassword is called by the link under the password field.
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit = {},
    onLoginSuccess: () -> Unit = {},
    onForgetPassword: () -> Unit = {}
) {
    // Each value is held twice: as the MutableState object, which is handed to the top-level
    // handlers so they read and write the very same state, and as a delegated var used inside this
    // composable. The two stay in sync because the var is backed by that object.
    val isLoginModeState = remember { mutableStateOf(true) }
    var isLoginMode by isLoginModeState
    val isPasswordLoginState = remember { mutableStateOf(true) }
    var isPasswordLogin by isPasswordLoginState
    var animReady by remember { mutableStateOf(false) }
    // Read through .value where it is used below. It decides both whether the startup delay runs
    // and which transition specs the header uses.
    val animOn = PageAnimationSettings.enabled
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val usernameState = remember { mutableStateOf("") }
    var username by usernameState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val confirmPasswordState = remember { mutableStateOf("") }
    var confirmPassword by confirmPasswordState
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val verifyCodeState = remember { mutableStateOf("") }
    var verifyCode by verifyCodeState
    // Seconds left before another code can be requested; 0 means the send buttons are enabled.
    // Nothing in this composable raises it, but countdownState is handed to handleSendCode.
    val countdownState = remember { mutableStateOf(0) }
    var countdown by countdownState
    val context = LocalContext.current
    // Handler coroutines run in this scope, which Compose cancels when LoginScreen leaves the
    // composition, so a launched login coroutine is cancelled along with the screen.
    val scope = rememberCoroutineScope()
    // Supplies the landscape flag, the content width cap, the top bar height and the height shared
    // by fields and buttons.
    val screenInfo = rememberScreenInfo()

    // Registered but disabled, so system back behaves as usual.
    BackHandler(enabled = false) {
        onBack()
    }

    // Runs once per entry into composition. animReady starts false so that AnimatedVisibility has
    // a hidden state to animate from. With animations on, the flag flips after a 50 ms wait and
    // the enter transition plays. With them off, it flips at once and the zero-length fadeIn shows
    // the header immediately.
    LaunchedEffect(Unit) {
        if (animOn.value) {
            delay(50)
        }
        animReady = true
    }

    // Keyed on countdown, so every decrement cancels this effect and starts a new one. Starting
    // from 3, the label shows 3s, then 2s after one second and 1s after two. At three seconds the
    // value reaches 0, the check fails, ticking stops and the send buttons become clickable again.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown--
        }
    }

    // Built on each composition and shared by every text field so that all forms look alike; the
    // focused indicator turns pink and the unfocused one uses the border grey.
    val fieldColors = TextFieldDefaults.colors(
        focusedTextColor = DreamText,
        unfocusedTextColor = DreamText,
        focusedContainerColor = DreamWhite,
        unfocusedContainerColor = DreamWhite,
        cursorColor = DreamPink,
        focusedIndicatorColor = DreamPink,
        unfocusedIndicatorColor = DreamBorder
    )
    val fieldShape = RoundedCornerShape(12.dp)

    // imePadding shrinks the content area by the keyboard height so that lower fields are not
    // covered by the soft keyboard. The outer Box stacks the header wash behind the form column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .background(DreamWhite),
        contentAlignment = Alignment.TopCenter
    ) {
        // Decorative wash that fades from translucent pink through purple to plain white. It is
        // 200 dp tall in landscape and 400 dp in portrait.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(if (screenInfo.isLandscape) 200.dp else 400.dp)
                .background(
                    Brush.verticalGradient(
                        listOf(
                            DreamPink.copy(alpha = 0.2f),
                            DreamPurple.copy(alpha = 0.12f),
                            DreamWhite
                        )
                    )
                )
        )

        // contentMaxWidth caps the column width on wide screens, and statusBarsPadding keeps the
        // top bar below the status bar. The weighted Spacer at the end absorbs the leftover
        // height.
        Column(
            modifier = Modifier.fillMaxSize()
                .contentMaxWidth(screenInfo.contentMaxWidth)
                .statusBarsPadding()
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp)
                    .height(screenInfo.topBarHeight),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The 36 dp clickable area is larger than the 22 dp icon, which gives a bigger
                // touch target, and the clip rounds the ripple to the same 12 dp corners.
                Box(
                    modifier = Modifier.size(36.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable { onBack() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        modifier = Modifier.size(22.dp),
                        tint = DreamText
                    )
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .padding(top = 12.dp)
            ) {
                // The title slides down from 30 px above while it fades in and scales up from 96%.
                // With animations off, both transitions are zero-length fades, so the text simply
                // appears. Switching isLoginMode swaps the text without animation, because visible
                // stays true.
                AnimatedVisibility(
                    visible = animReady,
                    enter = if (animOn.value) slideInVertically(spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)) { -30 }.plus(fadeIn(tween(400, easing = EaseInOutCubic))).plus(scaleIn(tween(360, easing = EaseOutBack), 0.96f)) else fadeIn(tween(0)),
                    exit = if (animOn.value) slideOutVertically(tween(220, easing = EaseInCubic)) { -30 }.plus(fadeOut(tween(180, easing = EaseInCubic))).plus(scaleOut(tween(220, easing = EaseInCubic), 0.96f)) else fadeOut(tween(0))
                ) {
                    Text(
                        text = if (isLoginMode) "欢迎回来" else "加入次元惜",
                        color = DreamText,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Uses the same motion as the title with a 20 px offset, and its fade and scale
                // start 60 ms later, so the subtitle settles just after the title.
                AnimatedVisibility(
                    visible = animReady,
                    enter = if (animOn.value) slideInVertically(spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow)) { -20 }.plus(fadeIn(tween(400, 60, easing = EaseInOutCubic))).plus(scaleIn(tween(360, 60, easing = EaseOutBack), 0.96f)) else fadeIn(tween(0)),
                    exit = if (animOn.value) slideOutVertically(tween(220, easing = EaseInCubic)) { -20 }.plus(fadeOut(tween(180, easing = EaseInCubic))).plus(scaleOut(tween(220, easing = EaseInCubic), 0.96f)) else fadeOut(tween(0))
                ) {
                    Text(
                        text = if (isLoginMode) "登录您的账号，享受完整体验" else "注册新账号，开启音乐之旅",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                }
            }

            Spacer(Modifier.height(32.dp))

            // The shadow is applied before the clip, so the pink-tinted shadow falls outside the
            // rounded 20 dp edge. The background and inner padding are then drawn inside the
            // clipped shape.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .shadow(
                        elevation = 4.dp,
                        shape = RoundedCornerShape(20.dp),
                        ambientColor = DreamPink.copy(alpha = 0.1f),
                        spotColor = DreamPink.copy(alpha = 0.1f)
                    )
                    .clip(RoundedCornerShape(20.dp))
                    .background(DreamCard)
                    .padding(horizontal = 20.dp, vertical = 24.dp)
            ) {
                // The password/code tabs appear only in login mode; registration always shows a
                // single form.
                if (isLoginMode) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(bottom = 16.dp),
                        horizontalArrangement = Arrangement.SpaceEvenly,
                        verticalAlignment = Alignment.Top
                    ) {
                        // The active tab gets the pink-to-purple gradient and white text, the
                        // other a flat white brush and light text. Tapping a tab only flips
                        // isPasswordLogin, so text already typed in either login form is kept.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(36.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(
                                    Brush.horizontalGradient(
                                        if (isPasswordLogin) listOf(DreamPink, DreamPurple)
                                        else listOf(DreamWhite, DreamWhite)
                                    )
                                )
                                .clickable { isPasswordLogin = true },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "密码登录",
                                color = if (isPasswordLogin) Color.White else DreamTextLight,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(36.dp)
                                .clip(RoundedCornerShape(18.dp))
                                .background(
                                    Brush.horizontalGradient(
                                        if (!isPasswordLogin) listOf(DreamPink, DreamPurple)
                                        else listOf(DreamWhite, DreamWhite)
                                    )
                                )
                                .clickable { isPasswordLogin = false },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "验证码登录",
                                color = if (!isPasswordLogin) Color.White else DreamTextLight,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                }

                // Three mutually exclusive forms: password login, code login and registration.
                // They share the same state, so a username or password typed in one form also
                // appears in any other form that has that field.
                if (isLoginMode && isPasswordLogin) {
                    Text(
                        text = "邮箱/用户名",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    // handleLogin checks only that this value is non-empty before it requests; no
                    // email or username format check is applied on this path.
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(screenInfo.buttonHeight),
                        placeholder = { Text("请输入邮箱/用户名", color = DreamTextMuted) },
                        singleLine = true,
                        shape = fieldShape,
                        colors = fieldColors
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = "密码",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(screenInfo.buttonHeight),
                        placeholder = { Text("请输入密码", color = DreamTextMuted) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        shape = fieldShape,
                        colors = fieldColors
                    )
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // Only calls the caller's callback; no state on this screen changes here.
                        Text(
                            text = "忘记密码？",
                            color = DreamPink,
                            fontSize = 12.sp,
                            modifier = Modifier.clickable { onForgetPassword() }
                        )
                    }
                } else if (isLoginMode) {
                    // Code login: handleLogin checks this address against the platform
                    // EMAIL_ADDRESS pattern before it sends anything.
                    Text(
                        text = "邮箱",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(screenInfo.buttonHeight),
                        placeholder = { Text("请输入邮箱", color = DreamTextMuted) },
                        singleLine = true,
                        shape = fieldShape,
                        colors = fieldColors
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = "验证码",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = verifyCode,
                            onValueChange = { verifyCode = it },
                            modifier = Modifier
                                .weight(1f)
                                .height(screenInfo.buttonHeight),
                            placeholder = { Text("请输入验证码", color = DreamTextMuted) },
                            singleLine = true,
                            shape = fieldShape,
                            colors = fieldColors
                        )
                        Spacer(Modifier.width(10.dp))
                        // Grey and not clickable while countdown is above 0, and also not
                        // clickable while a request is loading. handleSendCode receives the mode
                        // and login-type states along with the username and email states.
                        Box(
                            modifier = Modifier
                                .height(screenInfo.buttonHeight)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (countdown > 0) Brush.horizontalGradient(listOf(DreamTextMuted, DreamTextMuted))
                                    else Brush.horizontalGradient(listOf(DreamPink, DreamPurple))
                                )
                                .padding(horizontal = 14.dp)
                                .then(if (countdown == 0 && !isLoading) Modifier.clickable { handleSendCode(scope, isLoginModeState, isPasswordLoginState, usernameState, emailState, context, countdownState, isLoadingState) } else Modifier),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (countdown > 0) "${countdown}s" else "发送验证码",
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                } else {
                    // Registration form, submitted through handleRegister. handleRegister also
                    // receives isLoginModeState, so code outside this composable can switch the
                    // screen back to login mode.
                    Text(
                        text = "用户名",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(screenInfo.buttonHeight),
                        placeholder = { Text("请输入用户名", color = DreamTextMuted) },
                        singleLine = true,
                        shape = fieldShape,
                        colors = fieldColors
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = "邮箱",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    OutlinedTextField(
                        value = email,
                        onValueChange = { email = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(screenInfo.buttonHeight),
                        placeholder = { Text("请输入邮箱", color = DreamTextMuted) },
                        singleLine = true,
                        shape = fieldShape,
                        colors = fieldColors
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = "邮箱验证码",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            value = verifyCode,
                            onValueChange = { verifyCode = it },
                            modifier = Modifier
                                .weight(1f)
                                .height(screenInfo.buttonHeight),
                            placeholder = { Text("请输入验证码", color = DreamTextMuted) },
                            singleLine = true,
                            shape = fieldShape,
                            colors = fieldColors
                        )
                        Spacer(Modifier.width(10.dp))
                        // Same button as in the code-login form. Both read the one countdown
                        // value, so a countdown started from either form also locks the other.
                        Box(
                            modifier = Modifier
                                .height(screenInfo.buttonHeight)
                                .clip(RoundedCornerShape(12.dp))
                                .background(
                                    if (countdown > 0) Brush.horizontalGradient(listOf(DreamTextMuted, DreamTextMuted))
                                    else Brush.horizontalGradient(listOf(DreamPink, DreamPurple))
                                )
                                .padding(horizontal = 14.dp)
                                .then(if (countdown == 0 && !isLoading) Modifier.clickable { handleSendCode(scope, isLoginModeState, isPasswordLoginState, usernameState, emailState, context, countdownState, isLoadingState) } else Modifier),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (countdown > 0) "${countdown}s" else "发送验证码",
                                color = Color.White,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = "密码",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(screenInfo.buttonHeight),
                        placeholder = { Text("请输入密码", color = DreamTextMuted) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        shape = fieldShape,
                        colors = fieldColors
                    )
                    Spacer(Modifier.height(14.dp))
                    Text(
                        text = "确认密码",
                        color = DreamTextLight,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(bottom = 8.dp)
                    )
                    // Confirm password is shown only in registration, and its state is cleared
                    // whenever the mode switches.
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(screenInfo.buttonHeight),
                        placeholder = { Text("请再次输入密码", color = DreamTextMuted) },
                        visualTransformation = PasswordVisualTransformation(),
                        singleLine = true,
                        shape = fieldShape,
                        colors = fieldColors
                    )
                }

                Spacer(Modifier.height(24.dp))

                // While isLoading is true, the gradient turns grey, the label shows a waiting text
                // and the clickable modifier is dropped, so tapping cannot launch a second
                // request.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(screenInfo.buttonHeight)
                        .clip(RoundedCornerShape(25.dp))
                        .background(
                            if (isLoading) Brush.horizontalGradient(listOf(DreamTextMuted, DreamTextMuted))
                            else Brush.horizontalGradient(listOf(DreamPink, DreamPurple))
                        )
                        .shadow(
                            elevation = 6.dp,
                            ambientColor = DreamPink.copy(alpha = 0.2f),
                            spotColor = DreamPink.copy(alpha = 0.4f)
                        )
                        .then(
                            if (!isLoading) Modifier.clickable {
                                // The mode picks the handler. Both handlers receive state objects
                                // rather than values, so they read the fields as they are when
                                // they run and can write isLoading back.
                                if (isLoginMode) handleLogin(scope, isPasswordLoginState, usernameState, context, passwordState, onLoginSuccess, isLoadingState, emailState, verifyCodeState)
                                else handleRegister(scope, usernameState, context, passwordState, confirmPasswordState, emailState, verifyCodeState, isLoadingState, isLoginModeState)
                            } else Modifier
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = if (isLoading) "请稍候..." else if (isLoginMode) "登 录" else "注 册",
                        color = Color.White,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }

                Spacer(Modifier.height(16.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = if (isLoginMode) "还没有账号？" else "已有账号？",
                        color = DreamTextLight,
                        fontSize = 13.sp
                    )
                    // The text reads as a link to the other mode.
                    Text(
                        text = if (isLoginMode) "去注册" else "去登录",
                        color = DreamPink,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier.clickable {
                            // Switching mode clears confirm password, code and email and returns
                            // to the password tab. Username and password survive. Countdown keeps
                            // ticking, so the send buttons stay locked across a switch.
                            isLoginMode = !isLoginMode
                            confirmPassword = ""
                            verifyCode = ""
                            email = ""
                            isPasswordLogin = true
                        }
                    )
                }
            }

            // Takes up the remaining height below the card, so the header and card stay pinned to
            // the top.
            Spacer(Modifier.weight(1f))
        }
    }
}

// Validates the selected login form, then signs in on the IO dispatcher and stores the session.
internal fun handleLogin(
    scope: kotlinx.coroutines.CoroutineScope,
    isPasswordLoginState: MutableState<Boolean>,
    usernameState: MutableState<String>,
    context: Context,
    passwordState: MutableState<String>,
    onLoginSuccess: () -> Unit,
    isLoadingState: MutableState<Boolean>,
    emailState: MutableState<String>,
    verifyCodeState: MutableState<String>
) {
    // Delegated vals read the state on every access, so uses after the request, such as the
    // username fallback, see the value at that moment rather than at click time. isLoading is a
    // var so the coroutine can write the flag the main button watches.
    val isPasswordLogin by isPasswordLoginState
    val username by usernameState
    val password by passwordState
    val email by emailState
    val verifyCode by verifyCodeState
    var isLoading by isLoadingState
    // isPasswordLogin picks the branch. Each branch checks its fields in order and stops at the
    // first failure with a toast, launching nothing; for example, an empty username with an empty
    // password reports only the username.
    if (isPasswordLogin) {
        if (username.isEmpty()) {
            showToast(context, "请输入用户名/次惜号/邮箱")
        } else if (password.isEmpty()) {
            showToast(context, "请输入密码")
        } else {
            // Launched in the screen's scope, so the state writes and toasts run on the UI
            // dispatcher and only the request itself moves to IO.
            scope.launch {
                isLoading = true
                // requestPasswordLogin receives the state objects, not strings, and runs on
                // Dispatchers.IO to keep its work off the main thread. Its result exposes success,
                // msg and a nullable data object.
                val res = withContext(Dispatchers.IO) {
                    requestPasswordLogin(usernameState, passwordState)
                }
                // Loading is cleared before the result is examined, so the button becomes tappable
                // again after both success and failure.
                isLoading = false
                if (res.success) {
                    val data = res.data
                    // Each fallback applies when data is null or the lookup yields null. In this
                    // branch the username falls back to what the user typed, and the email falls
                    // back to an empty string.
                    val final_username = data?.optString("username") ?: username
                    val final_email = data?.optString("email") ?: ""
                    val final_token = data?.optString("token") ?: ""
                    val final_role = data?.optString("role") ?: ""
                    val final_avatar_url = data?.optString("avatar_url") ?: ""
                    // The same id fills both userId and ciyuanxiId. user_id is read only when
                    // the ciyuanxi_id lookup gives null or an empty string.
                    val final_ciyuanxi_id = data?.optString("ciyuanxi_id")?.takeIf { it.isNotEmpty() } ?: data?.optString("user_id") ?: ""
                    // When data is null, status defaults to enabled, listen_duration and
                    // unique_songs_count to 0, and master_quota to -1. The same numbers are also
                    // passed as the optInt defaults.
                    val final_status = data?.optString("status") ?: "enabled"
                    val final_listen_duration = data?.optInt("listen_duration", 0) ?: 0
                    val final_unique_songs_count = data?.optInt("unique_songs_count", 0) ?: 0
                    // Only the exact value 1 counts: 1 gives true, while 0, 2 or a missing value
                    // give false.
                    val final_is_pretty_id = (data?.optInt("is_pretty_id", 0) ?: 0) == 1
                    val final_master_quota = data?.optInt("master_quota", -1) ?: -1
                    
                    // Called before the quota sync and before onLoginSuccess, so the session is
                    // already stored by the time either runs.
                    xmkj.ciyuanximusic.ciyuanximeng.util.UserSession.login(
                        userId = final_ciyuanxi_id,
                        username = final_username,
                        email = final_email,
                        token = final_token,
                        role = final_role,
                        avatarUrl = final_avatar_url,
                        ciyuanxiId = final_ciyuanxi_id,
                        status = final_status,
                        listenDuration = final_listen_duration,
                        uniqueSongsCount = final_unique_songs_count,
                        isPrettyId = final_is_pretty_id,
                        masterQuota = final_master_quota
                    )
                    // 登录成功后触发大师配额云端同步
                    xmkj.ciyuanximusic.ciyuanximeng.util.MasterQuotaManager.onLoginSync()
                    showToast(context, "登录成功")
                    // Runs last, after the success toast, and only when res.success is true.
                    onLoginSuccess()
                } else {
                    // On failure only the msg from the result is shown. The fields keep their
                    // contents, so the user can retry at once.
                    showToast(context, res.msg)
                }
            }
        }
    } else {
        // Code login checks that the email is present, then its format through
        // android.util.Patterns.EMAIL_ADDRESS, then that a code is present. A value with no @
        // sign, for example, stops at the format check.
        if (email.isEmpty()) {
            showToast(context, "请输入邮箱")
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showToast(context, "邮箱格式不正确")
        } else if (verifyCode.isEmpty()) {
            showToast(context, "请输入验证码")
        } else {
            // Same launch and loading pattern as the password branch, but requestCodeLogin
            // receives the email and code states.
            scope.launch {
                isLoading = true
                val res = withContext(Dispatchers.IO) {
                    requestCodeLogin(emailState, verifyCodeState)
                }
                isLoading = false
                if (res.success) {
                    val data = res.data
                    // Here the fallbacks are reversed: the username defaults to empty and the
                    // email to the address the user typed.
                    val final_username = data?.optString("username") ?: ""
                    val final_email = data?.optString("email") ?: email
                    val final_token = data?.optString("token") ?: ""
                    val final_role = data?.optString("role") ?: ""
                    val final_avatar_url = data?.optString("avatar_url") ?: ""
                    // Same id resolution as the password branch, so both login types store one
                    // value as both userId and ciyuanxiId.
                    val final_ciyuanxi_id = data?.optString("ciyuanxi_id")?.takeIf { it.isNotEmpty() } ?: data?.optString("user_id") ?: ""
                    val final_status = data?.optString("status") ?: "enabled"
                    val final_listen_duration = data?.optInt("listen_duration", 0) ?: 0
                    val final_unique_songs_count = data?.optInt("unique_songs_count", 0) ?: 0
                    val final_is_pretty_id = (data?.optInt("is_pretty_id", 0) ?: 0) == 1
                    val final_master_quota = data?.optInt("master_quota", -1) ?: -1
                    
                    xmkj.ciyuanximusic.ciyuanximeng.util.UserSession.login(
                        userId = final_ciyuanxi_id,
                        username = final_username,
                        email = final_email,
                        token = final_token,
                        role = final_role,
                        avatarUrl = final_avatar_url,
                        ciyuanxiId = final_ciyuanxi_id,
                        status = final_status,
                        listenDuration = final_listen_duration,
                        uniqueSongsCount = final_unique_songs_count,
                        isPrettyId = final_is_pretty_id,
                        masterQuota = final_master_quota
                    )
                    // 登录成功后触发大师配额云端同步
                    xmkj.ciyuanximusic.ciyuanximeng.util.MasterQuotaManager.onLoginSync()
                    // Success and failure are handled exactly as in the password branch: session,
                    // quota sync, toast, then the callback.
                    showToast(context, "登录成功")
                    onLoginSuccess()
                } else {
                    showToast(context, res.msg)
                }
            }
        }
    }
}
