package xmkj.ciyuanximusic.ciyuanximeng.login

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Login form with a password mode and an email code mode. Each mode validates only its own fields
 * and shows a toast for the first empty or invalid one; no request is sent until all of them pass.
 */
@Composable
fun LoginScreen(
    onBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    onForgetPassword: () -> Unit = {}
) {
    val context = LocalContext.current
    // Tied to this composition, so leaving the screen cancels a login still in flight.
    val scope = rememberCoroutineScope()
    
    // Each mode keeps its own fields, so switching modes does not clear what was typed.
    var isPasswordLogin by remember { mutableStateOf(true) }
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var verifyCode by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }

    // Validates the selected login form, then signs in on the IO dispatcher and stores the session.
    fun handleLogin() {
        if (isPasswordLogin) {
            if (username.isEmpty()) {
                showToast(context, "请输入用户名/次惜号/邮箱")
            } else if (password.isEmpty()) {
                showToast(context, "请输入密码")
            } else {
                scope.launch {
                    isLoading = true
                    // The request runs on IO. The state writes and toasts around it run back on
                    // the scope's own dispatcher.
                    val res = withContext(Dispatchers.IO) {
                        requestPasswordLogin(username, password)
                    }
                    isLoading = false
                    if (res.success) {
                        val data = res.data
                        // The Elvis fallback applies when data is null or optString yields null.
                        // Whatever a missing key yields is left as optString returns it.
                        val final_username = data?.optString("username") ?: username
                        val final_email = data?.optString("email") ?: ""
                        val final_token = data?.optString("token") ?: ""
                        val final_role = data?.optString("role") ?: ""
                        val final_avatar_url = data?.optString("avatar_url") ?: ""
                        // The same id fills both userId and ciyuanxiId. user_id is read only when
                        // the ciyuanxi_id lookup gives null.
                        val final_ciyuanxi_id = data?.optString("ciyuanxi_id") ?: data?.optString("user_id") ?: ""
                        val final_status = data?.optString("status") ?: "enabled"
                        val final_listen_duration = data?.optInt("listen_duration", 0) ?: 0
                        val final_unique_songs_count = data?.optInt("unique_songs_count", 0) ?: 0
                        // Only exactly 1 counts as a pretty id; 0, 2 or a missing value give
                        // false.
                        val final_is_pretty_id = (data?.optInt("is_pretty_id", 0) ?: 0) == 1
                        // -1 is kept when data is null or the key is absent.
                        val final_master_quota = data?.optInt("master_quota", -1) ?: -1
                        
                        // The session is stored before onLoginSuccess, so the next screen already
                        // sees the logged-in user.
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
                        onLoginSuccess()
                    } else {
                        showToast(context, res.msg)
                    }
                }
            }
        } else {
            if (email.isEmpty()) {
                showToast(context, "请输入邮箱")
            } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                showToast(context, "邮箱格式不正确")
            } else if (verifyCode.isEmpty()) {
                showToast(context, "请输入验证码")
            } else {
                scope.launch {
                    isLoading = true
                    val res = withContext(Dispatchers.IO) {
                        requestEmailLogin(email, verifyCode)
                    }
                    isLoading = false
                    if (res.success) {
                        val data = res.data
                        // Email login has no typed username, so it falls back to empty, while
                        // email falls back to the typed address.
                        val final_username = data?.optString("username") ?: ""
                        val final_email = data?.optString("email") ?: email
                        val final_token = data?.optString("token") ?: ""
                        val final_role = data?.optString("role") ?: ""
                        val final_avatar_url = data?.optString("avatar_url") ?: ""
                        val final_ciyuanxi_id = data?.optString("ciyuanxi_id") ?: data?.optString("user_id") ?: ""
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
                        showToast(context, "登录成功")
                        onLoginSuccess()
                    } else {
                        showToast(context, res.msg)
                    }
                }
            }
        }
    }

}
