package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun MemberListScreen(onBack: () -> Unit, sessionVersion: Int = 0) {
    PlaceholderScreen("成员列表")
}
