package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun PlayScreen(
    onBack: () -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onDownloadClick: () -> Unit,
    onExportClick: () -> Unit,
    onTagClick: () -> Unit
) {
    PlaceholderScreen("播放")
}
