package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun PlaylistSettingsScreen(
    playlistId: String,
    isCloud: Boolean,
    playlistName: String,
    onBack: () -> Unit,
    onImport: () -> Unit,
    onDone: () -> Unit
) {
    PlaceholderScreen("歌单设置")
}
