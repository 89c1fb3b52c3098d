/*
 * Shows the site-wide chat channel to a logged-in user and a login prompt otherwise. One effect,
 * keyed on the user id and login state, loads the history and then polls every five seconds for
 * messages after the last id it has seen. Polled and just-sent messages both go through addNew,
 * which drops ids already listed. The reply, recall and long-press targets are states owned here
 * and passed to each row through AnimatedMessageContent. The long-press menu and the recall dialog
 * are drawn at this level, and the menu is placed from the pressed bubble's window y.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** How a message reads where it is quoted. */
private fun ChatApi.Message.preview() = if (msgType == "song_card") "[歌曲] ${extra?.songName.orEmpty()}" else content

/**
 * 聊天页：全站频道。未登录时提示登录；登录后拉取消息并定时拉取新消息，可发送文字、回复、@、撤回自己的消息、播放歌曲卡片。
 */
@Composable
fun ChatScreen(
    onChatSettings: () -> Unit = {},
    onLogin: () -> Unit = {},
    onPlayTrack: (MusicPlayer.TrackInfo) -> Unit = {},
    sessionVersion: Int = 0
) {
    // Both session values are read again only when sessionVersion changes, so a login or logout
    // made elsewhere reaches this screen through that key.
    val loggedIn = remember(sessionVersion) { UserSession.isLoggedIn }
    val myCid = remember(sessionVersion) { UserSession.ciyuanxiId }
    val scope = rememberCoroutineScope()
    // Keyed on myCid, so a different user starts from an empty list instead of the previous user's
    // messages.
    val messages = remember(myCid) { mutableStateListOf<ChatApi.Message>() }
    val channelName = remember { mutableStateOf("聊天") }
    val listState = rememberLazyListState()
    val inputText = remember { mutableStateOf("") }
    val recallingMessage = remember { mutableStateOf<ChatApi.Message?>(null) }
    val replyingMessage = remember { mutableStateOf<ChatApi.Message?>(null) }
    // Non-null opens the long-press menu; the two states below hold the side it opens on and the
    // pressed bubble's window y.
    val longPressMenuMessage = remember { mutableStateOf<ChatApi.Message?>(null) }
    val longPressMenuIsMine = remember { mutableStateOf(false) }
    val longPressMenuY = remember { mutableStateOf(0f) }
    // True while a send request runs; send() ignores taps until it is cleared.
    val sending = remember { mutableStateOf(false) }
    // Window y of the root Box, subtracted from the bubble's window y to place the menu inside
    // that Box.
    var rootY by remember { mutableFloatStateOf(0f) }

    // Appends only messages whose id is not yet listed, so a message that arrives from both send()
    // and a poll shows once. Example: the list holds ids 1 to 5 and a poll returns 5 and 6; only 6
    // is added, and the list scrolls to index 5.
    fun addNew(list: List<ChatApi.Message>) {
        val fresh = list.filter { m -> messages.none { it.id == m.id } }
        if (fresh.isEmpty()) return
        messages += fresh
        scope.launch { listState.animateScrollToItem(messages.size - 1) }
    }

    // A change of user or login state cancels the running loop and starts over; otherwise the loop
    // runs until the screen leaves composition.
    LaunchedEffect(myCid, loggedIn) {
        if (!loggedIn) return@LaunchedEffect
        // A successful load replaces the list wholesale and sets the title; on failure the list
        // keeps what it held, and polling still starts.
        ChatApi.getMessages(myCid).onSuccess { (channel, list) ->
            channelName.value = channel.name
            messages.clear()
            messages += list
        }.onFailure { DynamicIslandHost.show("加载失败：${it.message}") }
        if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1)
        // Poll cursor: the newest id known after the load. When the list is empty it is null, and
        // the first poll passes 0.
        var lastPolled = messages.lastOrNull()?.id
        while (true) {
            delay(5000)
            // The cursor moves only when a poll returns messages, to the last one of that batch. A
            // failed poll is dropped and retried five seconds later; messages added by send() do
            // not move the cursor.
            ChatApi.getMessages(myCid, sinceId = lastPolled ?: 0).onSuccess { addNew(it.second); it.second.lastOrNull()?.let { m -> lastPolled = m.id } }
        }
    }

    // Sends the trimmed input with the current quote, if any; the input and the quote are cleared
    // only on success, so a failed send keeps the text for another try.
    fun send() {
        // An empty or blank input is not sent.
        val text = inputText.value.trim()
        if (text.isEmpty() || sending.value) return
        // Snapshot of the quoted message taken at tap time; its song fields are empty strings when
        // the quoted message has no extra.
        val reply = replyingMessage.value?.let {
            ChatApi.ReplyInfo(it.id, it.ciyuanxiId, it.username, it.msgType, it.content, it.extra?.songName.orEmpty(), it.extra?.singer.orEmpty())
        }
        sending.value = true
        scope.launch {
            ChatApi.sendText(myCid, text, reply).onSuccess {
                inputText.value = ""
                replyingMessage.value = null
                addNew(listOf(it))
            }.onFailure { DynamicIslandHost.show("发送失败：${it.message}") }
            sending.value = false
        }
    }

    Box(Modifier.fillMaxSize().background(LightBg).onGloballyPositioned { rootY = it.positionInWindow().y }) {
        Column(Modifier.fillMaxSize()) {
            ChatTopBar(if (loggedIn) channelName.value else "聊天") {
                if (loggedIn) Text(
                    "⚙", color = LightTextSecondary, fontSize = 20.sp,
                    modifier = Modifier.semantics { contentDescription = "群设置" }.clickable(onClick = onChatSettings).padding(4.dp)
                )
            }
            if (!loggedIn) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("未登录", color = LightTextPrimary, fontSize = 16.sp)
                    Text("登录后即可在频道里聊天", color = LightTextMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))
                    Button(onClick = onLogin, colors = ButtonDefaults.buttonColors(containerColor = LightAccent)) { Text("去登录") }
                }
                // Leaves the Column early, so the message list and the input bar are never
                // composed while logged out.
                return@Column
            }
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(), state = listState,
                contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Keyed by id, so each row keeps its state when messages are appended or replaced
                // in place, as a recall does.
                items(messages, key = { it.id }) { msg ->
                    val shown = remember { MutableTransitionState(false).apply { targetState = true } }
                    // The transition state starts hidden and targets visible, so each row fades in
                    // when it is first composed.
                    AnimatedVisibility(shown, enter = fadeIn()) {
                        with(
                            AnimatedMessageContent(
                                msg, myCid, scope, onPlayTrack, listState, inputText, recallingMessage, replyingMessage,
                                messages, longPressMenuMessage, longPressMenuIsMine, longPressMenuY
                            )
                        ) { Content() }
                    }
                }
            }
            Surface(color = LightCard, shadowElevation = 4.dp) {
                Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
                    replyingMessage.value?.let { r ->
                        Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "回复 ${r.username}：${r.preview()}", color = LightTextSecondary, fontSize = 12.sp,
                                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f)
                            )
                            Text("✕", color = LightTextMuted, modifier = Modifier.clickable { replyingMessage.value = null }.padding(horizontal = 6.dp))
                        }
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        OutlinedTextField(
                            inputText.value, { inputText.value = it }, Modifier.weight(1f),
                            placeholder = { Text("说点什么…", color = LightTextMuted) }, maxLines = 4
                        )
                        Button(
                            onClick = { send() }, Modifier.padding(start = 8.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = LightAccent)
                        ) { Text("发送") }
                    }
                }
            }
        }

        // The long-press menu, just above the pressed bubble, on its side; a tap elsewhere closes it.
        longPressMenuMessage.value?.let { m ->
            val close = { longPressMenuMessage.value = null }
            // Menu height from the last measure. It is 0 on the first frame, so the menu first
            // sits with its top at the bubble's top and rises once onSizeChanged reports.
            var menuHeight by remember { mutableIntStateOf(0) }
            // Full-screen layer with no ripple; a tap on it closes the menu.
            Box(Modifier.fillMaxSize().clickable(remember { MutableInteractionSource() }, null) { close() }) {
                // The offset puts the menu's bottom at the bubble's top. Example: bubble at 900
                // px, root at 100 px and menu 300 px tall gives 900 - 100 - 300 = 500 px; a
                // negative result is clamped to 0. The 56 dp padding comes before the Surface's
                // own background, so it insets the card from the screen edge.
                Surface(
                    shape = RoundedCornerShape(10.dp), shadowElevation = 6.dp, color = LightCard,
                    modifier = Modifier.align(if (longPressMenuIsMine.value) Alignment.TopEnd else Alignment.TopStart)
                        .offset { IntOffset(0, (longPressMenuY.value - rootY - menuHeight).toInt().coerceAtLeast(0)) }
                        .onSizeChanged { menuHeight = it.height }.padding(horizontal = 56.dp).width(120.dp)
                ) {
                    Column {
                        // Each entry sets its target and closes the menu; recall only opens the
                        // confirmation dialog.
                        MenuEntry("回复") { replyingMessage.value = m; close() }
                        if (longPressMenuIsMine.value) MenuEntry("撤回") { recallingMessage.value = m; close() }
                    }
                }
            }
        }
    }

    // The dialog closes before the request starts, so the outcome shows only in the list or as a
    // failure notice.
    recallingMessage.value?.let { m ->
        AlertDialog(
            onDismissRequest = { recallingMessage.value = null },
            title = { Text("撤回消息", fontSize = 16.sp) },
            text = { Text("撤回后大家将看不到这条消息") },
            confirmButton = {
                TextButton(onClick = {
                    recallingMessage.value = null
                    scope.launch {
                        ChatApi.recallMessage(myCid, m.id).onSuccess {
                            // The item is replaced by a recalled copy at the same index, which
                            // keeps its keyed row; a message no longer listed is skipped.
                            val i = messages.indexOfFirst { it.id == m.id }
                            if (i >= 0) messages[i] = messages[i].copy(isRecalled = true, content = "", recalledBy = myCid, recalledByName = UserSession.username)
                        }.onFailure { DynamicIslandHost.show("撤回失败：${it.message}") }
                    }
                }) { Text("确定", color = LightAccent) }
            },
            dismissButton = { TextButton(onClick = { recallingMessage.value = null }) { Text("取消", color = LightTextSecondary) } }
        )
    }
}

@Composable
private fun MenuEntry(label: String, onClick: () -> Unit) {
    Text(label, color = LightTextPrimary, fontSize = 14.sp, modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp))
}
