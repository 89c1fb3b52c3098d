/*
 * Draws single chat messages: a centred grey notice, round avatars, and the message row with its
 * bubble. MessageItem keeps no list state. It takes the message and callbacks, turns a recalled
 * message into a notice before any other layout, and hands taps on the avatar, bubble and quote to
 * the caller. It also tracks its bubble's window y, so the caller can place the long-press menu at
 * the bubble's height.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi

/** A centred grey line: system messages and recalled ones. */
@Composable
internal fun SystemMessageItem(text: String) {
    // The clip before the background gives the grey pill; the full-width box centres it.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text, color = LightTextMuted, fontSize = 12.sp,
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(LightBorder).padding(horizontal = 10.dp, vertical = 4.dp)
        )
    }
}

/** Round avatar: the picture when there is one, else the name's first character. */
@Composable
internal fun ChatAvatar(url: String, name: String, size: Dp, modifier: Modifier = Modifier) {
    // The label is set on the box, so the image itself passes no description. The tint shows
    // behind a loading picture and behind the initial.
    Box(
        modifier.size(size).clip(CircleShape).background(LightAccent.copy(alpha = 0.25f)).semantics { contentDescription = "${name}的头像" },
        contentAlignment = Alignment.Center
    ) {
        // An empty url selects the initial, which is 40 % of the avatar size: 42 dp gives 16.8 sp.
        // An empty name gives an empty initial.
        if (url.isNotEmpty()) AsyncImage(url, null, Modifier.size(size), contentScale = ContentScale.Crop)
        else Text(name.take(1), color = LightAccent, fontSize = (size.value * 0.4f).sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * One message: avatar, name, and a bubble with the quoted message, the text or a song card.
 * Tapping a song card plays it, tapping the quote jumps to it, long-pressing the bubble opens the
 * screen's menu at the bubble's height (reply and, for one's own, recall are also the bubble's
 * accessibility actions).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageItem(
    msg: ChatApi.Message,
    isMine: Boolean,
    onPlaySongCard: (ChatApi.SongCardExtra) -> Unit,
    onClickAvatar: (String) -> Unit,
    onRecall: (ChatApi.Message) -> Unit,
    onReply: (ChatApi.Message) -> Unit,
    onJumpToQuoted: (Long) -> Unit,
    onLongPressBubble: (ChatApi.Message, Boolean, Float) -> Unit
) {
    // Only the notice is shown. For others, the recaller's name is used, falling back to the
    // sender's when it is empty.
    if (msg.isRecalled) {
        SystemMessageItem(if (isMine) "你撤回了一条消息" else "${msg.recalledByName.ifEmpty { msg.username }} 撤回了一条消息")
        return
    }
    // Window y of the bubble, refreshed on each layout and read when a long press fires.
    var bubbleY by remember { mutableFloatStateOf(0f) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = if (isMine) Arrangement.End else Arrangement.Start) {
        // Other people's avatars sit on the left and pass the sender's name on tap; one's own sits
        // on the right with no tap action.
        if (!isMine) ChatAvatar(msg.avatarUrl, msg.username, 38.dp, Modifier.clickable { onClickAvatar(msg.username) })
        // fill = false lets a short bubble stay narrow while a long one stops before the avatar.
        Column(
            Modifier.weight(1f, fill = false).padding(horizontal = 8.dp),
            horizontalAlignment = if (isMine) Alignment.End else Alignment.Start
        ) {
            val badge = when (msg.role) { "super_admin" -> " · 超管"; "admin" -> " · 管理员"; else -> "" }
            Text(msg.username + badge, color = LightTextMuted, fontSize = 11.sp)
            // The position is read after the 2 dp top padding, so it is the bubble's own top
            // rather than the name line's. A tap passes the message's extra to onPlaySongCard and
            // does nothing when extra is null; a long press hands over the message, its side and
            // that y.
            Column(
                Modifier.padding(top = 2.dp)
                    .onGloballyPositioned { bubbleY = it.positionInWindow().y }
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isMine) LightAccent else LightCard)
                    .combinedClickable(
                        onClick = { msg.extra?.let(onPlaySongCard) },
                        onLongClick = { onLongPressBubble(msg, isMine, bubbleY) }
                    )
                    .semantics {
                        // Screen readers always get reply and get recall only on one's own
                        // messages; listOfNotNull drops the missing entry. Each action returns
                        // true to report that it was handled.
                        customActions = listOfNotNull(
                            CustomAccessibilityAction("回复") { onReply(msg); true },
                            if (isMine) CustomAccessibilityAction("撤回") { onRecall(msg); true } else null
                        )
                    }
                    .padding(10.dp)
            ) {
                val textColor = if (isMine) Color.White else LightTextPrimary
                // A quote shows the quoted sender with the text, or with song and singer for a
                // song card, cut to two lines. Tapping it passes the quoted id to onJumpToQuoted.
                msg.replyTo?.let { r ->
                    Text(
                        "${r.username}：${if (r.msgType == "song_card") "[歌曲] ${r.songName} - ${r.singer}" else r.content}",
                        color = textColor.copy(alpha = 0.75f), fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(bottom = 6.dp).clip(RoundedCornerShape(6.dp))
                            .background(Color.Black.copy(alpha = 0.06f)).clickable { onJumpToQuoted(r.messageId) }
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    )
                }
                val extra = msg.extra
                // A card needs both the type and its extra; a song_card message without extra
                // falls back to its content text.
                if (msg.msgType == "song_card" && extra != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(44.dp).clip(RoundedCornerShape(8.dp)).background(LightBorder), contentAlignment = Alignment.Center) {
                            // With no cover, a note sign fills the square.
                            if (extra.cover.isNotEmpty()) AsyncImage(extra.cover, null, Modifier.size(44.dp), contentScale = ContentScale.Crop)
                            else Text("♪", color = LightAccent, fontSize = 18.sp)
                        }
                        Column(Modifier.padding(start = 8.dp)) {
                            Text(extra.songName, color = textColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                            Text("${extra.singer} · 点击播放", color = textColor.copy(alpha = 0.7f), fontSize = 11.sp)
                        }
                    }
                } else {
                    Text(msg.content, color = textColor, fontSize = 14.sp)
                }
            }
        }
        if (isMine) ChatAvatar(msg.avatarUrl, msg.username, 38.dp)
    }
}
