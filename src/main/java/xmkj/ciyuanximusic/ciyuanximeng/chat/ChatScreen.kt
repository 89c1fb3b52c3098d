package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun ChatScreen(
    onChatSettings: () -> Unit = {},
    onLogin: () -> Unit = {},
    onPlayTrack: (MusicPlayer.TrackInfo) -> Unit = {},
    sessionVersion: Int = 0
) {
    PlaceholderScreen("聊天")
}
