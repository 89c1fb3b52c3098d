package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun RankingScreen(onLogin: () -> Unit = {}) {
    PlaceholderScreen("听歌排行榜")
}
