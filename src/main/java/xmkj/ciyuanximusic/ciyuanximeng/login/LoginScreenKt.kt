/*
 * Validates sign-up and verification-code input from Compose state and runs the matching network
 * request. Each handler reads its MutableState fields and checks them in a fixed order. On the
 * first failed check it shows a toast and returns. Otherwise it launches a coroutine in the
 * caller's scope that sets isLoading, awaits the request on Dispatchers.IO, clears isLoading, then
 * applies the result or toasts the server's message.
 */
package xmkj.ciyuanximusic.ciyuanximeng.login

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

internal fun showToast(
    context: Context,
    msg: String
) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

internal fun handleSendCode(
    scope: kotlinx.coroutines.CoroutineScope,
    isLoginMode: MutableState<Boolean>,
    isPasswordLogin: MutableState<Boolean>,
    username: MutableState<String>,
    email: MutableState<String>,
    context: Context,
    countdown: MutableState<Int>,
    isLoading: MutableState<Boolean>
) {
    // 若当前是密码登录，使用登录账号（可能是邮箱），否则从邮箱输入框取值
    val targetEmail = if (isLoginMode.value && isPasswordLogin.value) username.value else email.value
    if (targetEmail.isEmpty()) { showToast(context, "请输入邮箱"); return }
    if (!android.util.Patterns.EMAIL_ADDRESS.matcher(targetEmail).matches()) { showToast(context, "邮箱格式不正确"); return }
    // Returns without a toast while countdown is positive, so repeated taps during the wait send
    // nothing.
    if (countdown.value > 0) return
    scope.launch {
        isLoading.value = true
        // isLoginMode goes in as the state object rather than its value, so the request sees
        // whatever it holds when it runs.
        val result: AppApiService.ApiResult = withContext(Dispatchers.IO) { requestVerifyCode(targetEmail, isLoginMode) }
        isLoading.value = false
        if (result.success) {
            showToast(context, "验证码已发送")
            // Because of the check at 34, no further code is sent until countdown drops back to
            // zero or below.
            countdown.value = 60
            // 若是密码登录，把 targetEmail 写回邮箱输入框
            if (isLoginMode.value && isPasswordLogin.value) {
                email.value = targetEmail
            }
        } else {
            showToast(context, result.msg)
        }
    }
}

internal fun handleRegister(
    scope: kotlinx.coroutines.CoroutineScope,
    username: MutableState<String>,
    context: Context,
    password: MutableState<String>,
    confirmPassword: MutableState<String>,
    email: MutableState<String>,
    verifyCode: MutableState<String>,
    isLoading: MutableState<Boolean>,
    isLoginMode: MutableState<Boolean>
) {
    val u = username.value
    // An empty name and a one-character name such as "a" both get the same length message.
    if (u.isEmpty())       { showToast(context, "用户名长度至少2位"); return }
    if (u.length < 2)      { showToast(context, "用户名长度至少2位"); return }
    val p = password.value
    if (p.isEmpty())       { showToast(context, "密码长度至少6位"); return }
    if (p.length < 6)      { showToast(context, "密码长度至少6位"); return }
    // The match check runs only after the length checks, so two matching five-character passwords
    // still get the length message.
    if (p != confirmPassword.value) { showToast(context, "两次密码不一致"); return }
    val e = email.value
    if (e.isEmpty())       { showToast(context, "邮箱格式不正确"); return }
    if (!android.util.Patterns.EMAIL_ADDRESS.matcher(e).matches()) { showToast(context, "邮箱格式不正确"); return }
    if (verifyCode.value.isEmpty()) { showToast(context, "请输入验证码"); return }
    scope.launch {
        isLoading.value = true
        val result: AppApiService.ApiResult = withContext(Dispatchers.IO) {
            requestRegister(username, password, email, verifyCode)
        }
        isLoading.value = false
        if (result.success) {
            showToast(context, "注册成功")
            // The flag is set only on success; a failed request leaves it unchanged.
            UserSession.setJustRegistered(true)
            // 注册成功跳回登录模式，用户名自动带入，密码清空让用户手动输入
            isLoginMode.value = true
            // Username and email are kept for the login form; confirmPassword and verifyCode are
            // left as they were.
            password.value = ""
        } else {
            showToast(context, result.msg)
        }
    }
}
