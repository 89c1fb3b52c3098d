package xmkj.ciyuanximusic.ciyuanximeng.home

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue (8) lands, with its search entry ("搜索歌曲…", as issue 8 has it) so search opens from the start.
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
    Column { Text("搜索歌曲…", Modifier.clickable(onClick = onSearch)); PlaceholderScreen("首页") }
}
