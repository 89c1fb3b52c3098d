/*
 * Sends a song card for the given id. On success it shows a notice and navigates to the channel;
 * otherwise it shows the error.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableState

import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi

/**
 * 将当前曲目以歌曲卡片推荐到频道（[ChatApi.sendSongCard]）；
 * 成功后提示并跳转到频道；失败弹出错误。
 */
suspend fun sendSongCardToChannel(
    ciyuanxiId: String,
    extra: ChatApi.SongCardExtra,
    onNavigateToChannel: () -> Unit,
    isSendingToChannel: MutableState<Boolean>
) {
    val ok = ChatApi.sendSongCard(ciyuanxiId, extra)
    // The sending flag is cleared before branching, so it resets on both outcomes.
    isSendingToChannel.value = false
    if (ok.isSuccess) {
        DynamicIslandHost.show("已推荐到频道 ♪(･ω･)ﾉ")
        onNavigateToChannel()
    } else {
        // Uses fixed text when the failure carries no message.
        DynamicIslandHost.show("发送失败：" + (ok.exceptionOrNull()?.message ?: "网络异常"))
    }
}
