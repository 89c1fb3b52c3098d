package xmkj.ciyuanximusic.ciyuanximeng.home

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun HomeScreen(
    onSearch: () -> Unit = {},
    onKeywordSearch: (String) -> Unit = {},
    onQrScan: () -> Unit = {},
    onPlaylistDetail: (String, Boolean, String?) -> Unit = { _, _, _ -> },
    onLogin: () -> Unit = {},
    onRecentPlay: () -> Unit = {},
    onEnterRoom: (String) -> Unit = {},
    sessionVersion: Int = 0
) {
    PlaceholderScreen("首页")
}
