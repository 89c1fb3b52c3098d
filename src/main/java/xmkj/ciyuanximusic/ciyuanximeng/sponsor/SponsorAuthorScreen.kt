package xmkj.ciyuanximusic.ciyuanximeng.sponsor

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun SponsorAuthorScreen(onBack: () -> Unit) {
    PlaceholderScreen("赞助作者")
}
