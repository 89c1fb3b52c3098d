package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun PlaylistDetailScreen(
    playlistId: String,
    isCloud: Boolean,
    playlistName: String?,
    onBack: () -> Unit,
    onPlaylistSettings: (String, Boolean, String) -> Unit
) {
    PlaceholderScreen("歌单详情")
}
