package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun ExternalPlaylistImportScreen(
    onBack: () -> Unit,
    onPlaylistDetail: (String, Boolean, String?) -> Unit,
    targetPlaylistId: String? = null,
    targetIsCloud: Boolean = true,
    targetPlaylistName: String? = null
) {
    PlaceholderScreen("导入外部歌单")
}
