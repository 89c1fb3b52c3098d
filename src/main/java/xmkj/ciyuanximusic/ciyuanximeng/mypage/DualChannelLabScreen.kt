package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.Composable
import xmkj.ciyuanximusic.ciyuanximeng.PlaceholderScreen

// Placeholder until this screen's issue lands (the shell's PlaceholderScreen).
@Composable
fun DualChannelLabScreen(onBack: () -> Unit) {
    PlaceholderScreen("双声道实验室")
}
