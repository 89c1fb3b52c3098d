package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun ChatSettingsScreen(onBack: () -> Unit, onMemberList: () -> Unit, sessionVersion: Int = 0) {
    PlaceholderScreen("群设置")
}
