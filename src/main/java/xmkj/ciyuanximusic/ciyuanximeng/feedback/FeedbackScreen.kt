package xmkj.ciyuanximusic.ciyuanximeng.feedback

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    PlaceholderScreen("意见反馈")
}
