package xmkj.ciyuanximusic.ciyuanximeng.log

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun LogScreen(onBack: () -> Unit) {
    PlaceholderScreen("日志")
}
