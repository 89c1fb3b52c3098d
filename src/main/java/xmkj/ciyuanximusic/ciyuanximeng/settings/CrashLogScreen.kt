package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun CrashLogScreen(onBack: () -> Unit) {
    PlaceholderScreen("崩溃记录")
}
