package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun AccountSecurityScreen(onBack: () -> Unit) {
    PlaceholderScreen("账号与安全")
}
