package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun TogetherRoomDetailScreen(
    roomId: String,
    onBack: () -> Unit,
    onSuspend: (String, String, String) -> Unit,
    onAddAdmin: (String) -> Unit,
    sessionVersion: Int = 0
) {
    PlaceholderScreen("听歌房")
}
