/*
 * Renders one chat message inside an animated visibility scope, routing system messages to a plain
 * item and all others to a bubble whose callbacks write into caller-owned Compose state. The input
 * text, recall, reply and long-press menu holders are shared MutableState objects, so this class
 * only sets them and the caller reacts to the change. Quote jumps run on the supplied coroutine
 * scope and scroll the shared list.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi

/** 动画消息内容：封装 AnimatedVisibilityScope 上的消息渲染逻辑 */
class AnimatedMessageContent(
    private val msg: ChatApi.Message,
    private val myCiyuanxiId: String,
    private val scope: CoroutineScope,
    private val onPlaySong: (MusicPlayer.TrackInfo) -> Unit,
    private val listState: LazyListState,
    private val inputText: MutableState<String>,
    private val recallingMessage: MutableState<ChatApi.Message?>,
    private val replyingMessage: MutableState<ChatApi.Message?>,
    private val messages: SnapshotStateList<ChatApi.Message>,
    private val longPressMenuMessage: MutableState<ChatApi.Message?>,
    private val longPressMenuIsMine: MutableState<Boolean>,
    private val longPressMenuY: MutableState<Float>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // Only the exact type string "system" takes this path; it has no ownership check and no
        // callbacks.
        if (msg.msgType == "system") {
            SystemMessageItem(msg.content)
        } else {
            // Ownership comes only from comparing the sender id with the local user's id.
            val isMine = msg.ciyuanxiId == myCiyuanxiId
            MessageItem(
                msg = msg,
                isMine = isMine,
                onPlaySongCard = { extra ->
                    playSongCard(scope, onPlaySong, extra)
                },
                onClickAvatar = { name ->
                    val tag = "@$name "
                    if (!inputText.value.contains(tag.trim())) {
                        // The check uses the tag without its trailing space, so an existing
                        // "@Ann", even inside "@Anna", blocks appending "@Ann ".
                        inputText.value += tag
                    }
                },
                onRecall = { recallingMessage.value = it },
                onReply = { replyingMessage.value = it },
                onJumpToQuoted = { targetId ->
                    scope.launch {
                        // A missing or removed id yields -1, so no scroll happens.
                        val idx = messages.indexOfFirst { it.id == targetId }
                        if (idx >= 0) listState.scrollToItem(idx)
                    }
                },
                onLongPressBubble = { m, isMy, y ->
                    longPressMenuMessage.value = m
                    longPressMenuIsMine.value = isMy
                    longPressMenuY.value = y
                }
            )
        }
    }
}
