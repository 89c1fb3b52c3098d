package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun MyPage(
    onSettings: () -> Unit = {},
    onLogin: () -> Unit = {},
    onSessionChanged: () -> Unit = {},
    onPlaylistDetail: (String, Boolean, String?) -> Unit = { _, _, _ -> },
    onDownloadManager: () -> Unit = {},
    onRecentPlay: () -> Unit = {},
    onExternalPlaylistImport: () -> Unit = {},
    onMasterQuotaUsage: () -> Unit = {},
    onDualChannelLab: () -> Unit = {},
    sessionVersion: Int = 0
) {
    PlaceholderScreen("我的")
}
