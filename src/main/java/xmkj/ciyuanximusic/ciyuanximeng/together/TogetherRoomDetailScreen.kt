/*
 * Runs the listening-room screen and the device-wide room session behind it. On entry it saves
 * what the player was doing into a file-level variable and marks the player as in a room. It then
 * collects the WebSocket's messages into the screen's states, loads the room detail, plays the
 * current song at the room's position, and connects. These states are shared with the collector,
 * the panels and the action helpers, which write results back into them. exit runs endRoomSession,
 * which disconnects, drops the player's room hooks and restores the saved playback.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import coil3.compose.AsyncImage
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherWebSocketClient
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

/**
 * These are the input-field colours the room panels use.
 */
internal val LightSurface = Color(0xFFF5F5FA)
internal val LightTextMuted = Color(0xFF9A9AB0)

/** What the user played before entering a room; played again when the room is left. */
private var savedPlayback: SavedPlaybackState? = null

/** Ends the room on this device: the socket, the player's room hooks, then the user's own playback. */
private fun endRoomSession() {
    // The socket is closed and the player's room flag and song-ended hook are cleared first. After
    // that, no room event or track end can act on the room while personal playback resumes.
    TogetherWebSocketClient.disconnect()
    MusicPlayer.isInRoom = false
    MusicPlayer.roomTrackEndedCallback = null
    // The saved state is taken and cleared before playing, so a second call finds null and only
    // pauses.
    val saved = savedPlayback
    savedPlayback = null
    val track = saved?.track
    val url = saved?.url
    // With nothing saved, or no track or URL, there is no personal playback to restore, so the
    // room's song is just paused.
    if (track == null || url == null) {
        MusicPlayer.pause()
        return
    }
    // The saved position is ExoPlayer's currentPosition in milliseconds and goes to seekTo
    // unchanged. A state saved while paused is paused again.
    MusicPlayer.play(track, url)
    MusicPlayer.seekTo(saved.position)
    if (!saved.isPlaying) MusicPlayer.pause()
}

/**
 * 听歌房: the room's title, notice and online count, the song everyone hears, the chat, and the
 * room's actions (request, list, skip; managers sync, edit, toggle member requests and admins; the
 * owner closes). Entering connects the room's WebSocket; its events come in through
 * [TogetherRoomDetailCollector]. Leaving, closing or the room closing ends the room here and goes
 * [onBack]; suspending keeps it playing under the tabs ([onSuspend] with id, cover and title).
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TogetherRoomDetailScreen(
    roomId: String,
    onBack: () -> Unit,
    onSuspend: (String, String, String) -> Unit,
    onAddAdmin: (String) -> Unit,
    sessionVersion: Int = 0
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on sessionVersion, so a new session rereads the user's id. A changed id then restarts
    // the entry effect, which is keyed on myCid.
    val myCid = remember(sessionVersion) { UserSession.ciyuanxiId }
    val screenInfo = rememberScreenInfo()

    val detail = remember { mutableStateOf<TogetherApi.RoomDetail?>(null) }
    val description = remember { mutableStateOf("") }
    // A snapshot list, so each appended chat item recomposes the chat column.
    val messages = remember { mutableStateListOf<ChatItem>() }
    // The id lambda passed to the collector draws from this counter, starting at 1. The chat list
    // uses these ids as item keys.
    val chatIds = remember { AtomicLong() }
    val isScreenActive = remember { mutableStateOf(true) }
    val songName = remember { mutableStateOf("") }
    val singer = remember { mutableStateOf("") }
    val cover = remember { mutableStateOf("") }
    val lyrics = remember { mutableStateOf<String?>(null) }
    val duration = remember { mutableStateOf(0) }
    val position = remember { mutableStateOf(0) }
    // Epoch seconds at which the current song would have started by the room's clock. Elapsed time
    // is now − startedAt.
    val startedAt = remember { mutableStateOf(0L) }
    val addedBy = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf("") }
    val onlineCount = remember { mutableStateOf(0) }
    // The role stays "member" until the collector changes it. isOwner is set from the loaded
    // detail.
    val myRole = remember { mutableStateOf("member") }
    val isOwner = remember { mutableStateOf(false) }
    val allowPick = remember { mutableStateOf(true) }
    val savingSettings = remember { mutableStateOf(false) }
    val showSongList = remember { mutableStateOf(false) }
    val showSearch = remember { mutableStateOf(false) }
    val showEdit = remember { mutableStateOf(false) }
    val showMembers = remember { mutableStateOf(false) }
    val input = remember { mutableStateOf("") }
    // canManage is recomputed on each recomposition from isOwner and myRole.
    val canManage = isOwner.value || myRole.value == "admin"
    // exit is remembered per onBack. It ends the session on this device before navigating away.
    val exit = remember(onBack) { { endRoomSession(); onBack() } }
    // Back and 退出 go through leaveRoomAndExit, which is handed exit.
    val leave: () -> Unit = { scope.launch { leaveRoomAndExit(roomId, myCid, exit) } }

    // isScreenActive is true from resume until pause or disposal, and the collector reads it.
    LifecycleResumeEffect(Unit) {
        isScreenActive.value = true
        onPauseOrDispose { isScreenActive.value = false }
    }

    LaunchedEffect(roomId, myCid) {
        // When the screen returns to a session already running, for example from the admin page,
        // wasInRoom is true. The playback saved on first entry is then kept instead of being
        // overwritten with the room's own track.
        val wasInRoom = MusicPlayer.isInRoom
        if (!wasInRoom) {
            // The position is in milliseconds, and 0 when no player exists.
            savedPlayback = SavedPlaybackState(MusicPlayer.currentTrack, MusicPlayer.playUrl,
                MusicPlayer._exoPlayer?.currentPosition ?: 0L, MusicPlayer.isPlaying)
        }
        MusicPlayer.isInRoom = true
        // One device moves the room on when its song ends: a manager's
        MusicPlayer.roomTrackEndedCallback = {
            if (isOwner.value || myRole.value == "admin") scope.launch { clearCurrentSongSafely(roomId, myCid) }
        }
        // The collector is built on each run of the effect, so it captures the current roomId,
        // myCid and all the shared states.
        val collector = TogetherRoomDetailCollector(messages, { chatIds.incrementAndGet() }, myCid, context, roomId, scope, exit,
            isScreenActive, detail, songName, singer, cover, lyrics, duration, position, startedAt, addedBy, toast,
            onlineCount, myRole, isOwner, description, allowPick)
        // Collection runs in a child of this effect alongside the load and connect, and is
        // cancelled when the effect restarts or leaves.
        launch { TogetherWebSocketClient.messageFlow.collect(collector) }
        // If detail is still null after this, the block below is skipped and only the socket
        // connects.
        loadRoomDetail(roomId, myCid, detail, description)
        detail.value?.let { d ->
            isOwner.value = d.ownerCiyuanxiId == myCid
            onlineCount.value = d.onlineCount
            allowPick.value = d.allowMemberPickSong
            if (d.currentSongName.isNotEmpty()) {
                songName.value = d.currentSongName
                singer.value = d.currentSongSinger
                cover.value = d.currentSongCover
                lyrics.value = d.currentSongLyrics
                duration.value = d.currentSongDuration
                position.value = d.currentSongPosition
                // startedAt is back-dated. For example, at now = 1000 s with position 30,
                // startedAt = 970, so elapsed reads 30 and then advances each second.
                startedAt.value = System.currentTimeMillis() / 1000 - d.currentSongPosition
                addedBy.value = d.currentSongAddedByNickname
                // Back from the admin page the room's song is still playing
                if (!wasInRoom || MusicPlayer.currentTrack?.name != d.currentSongName) {
                    // Plays on a fresh entry, or when the player holds a song with a different
                    // name. playRoomSong starts at the later of this position and the time since
                    // startedAt.
                    playRoomSong(scope, toast, position, startedAt, d.currentSongName, d.currentSongSinger, d.currentSongCover,
                        d.currentSongUrl, d.currentSongHash, d.currentSongOriginalId, d.currentSongSource,
                        d.currentSongDuration, d.currentSongPosition)
                }
            }
        }
        // The socket connects last, after the initial state has been set from the detail.
        TogetherWebSocketClient.connect(roomId, myCid)
    }

    // The owner reports where the song really is when playback drifts from the room's clock
    LaunchedEffect(isOwner.value) {
        // The loop checks ownership every 10 s. The effect restarts when isOwner changes, so a new
        // owner starts reporting and a former owner's loop ends.
        while (isOwner.value) {
            delay(10_000)
            val pos = ((MusicPlayer._exoPlayer?.currentPosition ?: 0L) / 1000).toInt()
            val roomPos = (System.currentTimeMillis() / 1000 - startedAt.value).toInt()
            // For example, if the room clock says 40 s and the player is at 45 s, the gap of 5 is
            // over 3. So 45 is reported and startedAt is moved to now − 45. Gaps of up to 3 s, no
            // song, or a paused player report nothing.
            if (songName.value.isNotEmpty() && MusicPlayer.isPlaying && abs(pos - roomPos) > 3) {
                updateSongProgressSafely(roomId, myCid, pos)
                startedAt.value = System.currentTimeMillis() / 1000 - pos
            }
        }
    }

    // The toast clears 1.8 s after a new text. Setting the same text again changes no state and so
    // does not restart the timer.
    LaunchedEffect(toast.value) {
        if (toast.value.isNotEmpty()) {
            delay(1800)
            toast.value = ""
        }
    }

    // now ticks once a second and drives the elapsed time shown for the song.
    val now by produceState(System.currentTimeMillis() / 1000) {
        while (true) { delay(1000); value = System.currentTimeMillis() / 1000 }
    }

    // While a panel is open, its own BackHandler takes precedence over this one.
    BackHandler(onBack = leave)

    Box(modifier = Modifier.fillMaxSize().background(DreamWhite), contentAlignment = Alignment.TopCenter) {
        Column(modifier = Modifier.fillMaxSize().contentMaxWidth(screenInfo.contentMaxWidth)) {
            Surface(color = DreamWhite, shadowElevation = 2.dp) {
                Column(modifier = Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 14.dp, vertical = 10.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(detail.value?.title ?: "听歌房", color = DreamText, fontSize = 16.sp,
                                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // The owner opens the member list from the count
                            Text("${onlineCount.value}人在线", color = DreamTextLight, fontSize = 11.sp,
                                modifier = Modifier.clickable(enabled = isOwner.value) { showMembers.value = true })
                        }
                        // suspendRoom is not given exit, so the session is not ended from here.
                        RoomChip("挂起") { scope.launch { suspendRoom(roomId, myCid, onSuspend, detail) } }
                        Spacer(Modifier.width(8.dp))
                        RoomChip("退出", onClick = leave)
                    }
                    val notice = detail.value?.notice.orEmpty()
                    if (notice.isNotEmpty()) {
                        Text("公告：$notice", color = DreamTextLight, fontSize = 12.sp, maxLines = 2,
                            overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
                    }
                }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp))
                    .background(DreamCard).padding(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.size(52.dp).clip(RoundedCornerShape(10.dp))
                        .background(Brush.linearGradient(listOf(DreamPink, DreamPurple))),
                    contentAlignment = Alignment.Center
                ) {
                    if (cover.value.isNotEmpty()) {
                        AsyncImage(cover.value, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    } else Text("♪", color = Color.White, fontSize = 20.sp)
                }
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(songName.value.ifEmpty { "暂无歌曲，点一首吧" }, color = DreamText, fontSize = 14.sp,
                        fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (songName.value.isNotEmpty()) {
                        val by = addedBy.value.orEmpty()
                        Text(if (by.isEmpty()) singer.value else "${singer.value} · $by 点歌", color = DreamTextLight,
                            fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Elapsed is clamped to 0..duration. A startedAt in the future reads 0:00,
                        // and a song past its length stops at its duration; a negative duration
                        // clamps to 0.
                        val elapsed = (now - startedAt.value).toInt().coerceIn(0, duration.value.coerceAtLeast(0))
                        Text("${MusicSourceService.formatDuration(elapsed)} / ${MusicSourceService.formatDuration(duration.value)}",
                            color = DreamTextLight, fontSize = 10.sp)
                    }
                }
            }

            FlowRow(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                RoomChip("点歌") { showSearch.value = true }
                RoomChip("歌单") { showSongList.value = true }
                // 切歌 is shown to everyone, not only managers.
                RoomChip("切歌") { scope.launch { switchSong(roomId, myCid, toast) } }
                if (canManage) {
                    RoomChip("同步进度") {
                        // The player position is read in whole seconds at the tap, before the
                        // coroutine starts.
                        val pos = ((MusicPlayer._exoPlayer?.currentPosition ?: 0L) / 1000).toInt()
                        scope.launch { syncSongProgress(roomId, myCid, pos, position, startedAt, toast) }
                    }
                    RoomChip("编辑") { showEdit.value = true }
                    RoomChip(if (allowPick.value) "成员点歌：开" else "成员点歌：关") {
                        // savingSettings blocks a second toggle until updateRoomSettings, which
                        // receives it, clears it. The value sent is the opposite of the one shown.
                        if (!savingSettings.value) {
                            savingSettings.value = true
                            scope.launch {
                                updateRoomSettings(roomId, myCid, !allowPick.value,
                                    { v -> detail.value = detail.value?.copy(allowMemberPickSong = v) },
                                    { toast.value = it }, allowPick, savingSettings)
                            }
                        }
                    }
                    // The admin page opens outside this screen. On return, the entry effect sees
                    // wasInRoom and keeps the playing song.
                    RoomChip("管理员") { onAddAdmin(roomId) }
                }
                // Only the owner sees 关闭房间, and closeRoom gets exit to end the session.
                if (isOwner.value) RoomChip("关闭房间") { scope.launch { closeRoom(roomId, myCid, exit, toast) } }
            }

            val listState = rememberLazyListState()
            // Jumps to the newest message each time the count changes.
            LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }
            LazyColumn(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 12.dp),
                state = listState,
                contentPadding = PaddingValues(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Items are keyed by chat id, and a line counts as mine when its sender id equals
                // myCid.
                items(messages, key = { it.id }) { ChatRow(it, it.ciyuanxiId == myCid) }
            }

            Row(
                modifier = Modifier.fillMaxWidth().navigationBarsPadding().imePadding().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BasicTextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    textStyle = TextStyle(color = DreamText, fontSize = 14.sp),
                    decorationBox = { inner ->
                        Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(DreamCard)
                            .padding(horizontal = 14.dp, vertical = 10.dp)) {
                            if (input.value.isEmpty()) Text("说点什么…", color = DreamTextLight, fontSize = 14.sp)
                            inner()
                        }
                    }
                )
                Spacer(Modifier.width(8.dp))
                RoomChip("发送") {
                    val text = input.value.trim()
                    if (text.isNotEmpty()) {
                        // When sendChat reports failure, the input is kept so the user can send it
                        // again.
                        if (TogetherWebSocketClient.sendChat(text)) input.value = "" else toast.value = "发送失败，请稍后再试"
                    }
                }
            }
        }

        // The panels are drawn after the main column in this Box, so they sit above it. The toast
        // comes last, so it shows above the panels.
        if (showSongList.value) RoomSongListPanel(roomId, myCid, canManage, showSongList, toast, scope)
        if (showEdit.value) RoomEditPanel(roomId, myCid, detail, description, toast, scope) { showEdit.value = false }
        if (showMembers.value) RoomMembersPanel(roomId, myCid, toast, scope) { showMembers.value = false }
        if (showSearch.value) RoomSearchSheet(roomId) { showSearch.value = false }

        if (toast.value.isNotEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Surface(modifier = Modifier.padding(horizontal = 40.dp), shape = RoundedCornerShape(10.dp), color = Color(0xCC000000)) {
                    Text(toast.value, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, fontSize = 13.sp)
                }
            }
        }
    }
}

@Composable
internal fun RoomChip(text: String, onClick: () -> Unit) {
    // The padding comes after clickable, so the whole chip, padding included, takes the tap.
    Text(
        text, color = DreamText, fontSize = 12.sp,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(DreamCard).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}

/** A chat line: system lines centred, others' on the left with their avatar, one's own on the right. */
@Composable
private fun ChatRow(item: ChatItem, mine: Boolean) {
    if (item.isSystem) {
        // A system line with no sender id shows only its content. Otherwise the nickname is put
        // first.
        Text(if (item.ciyuanxiId.isEmpty()) item.content else "${item.nickname} ${item.content}",
            color = DreamTextLight, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
        return
    }
    // Only the owner and admin roles get a suffix after the nickname.
    val role = when (item.role) { "owner" -> " · 房主"; "admin" -> " · 管理员"; else -> "" }
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start) {
        // Only other people's lines show an avatar, with a gradient placeholder when avatarUrl is
        // empty.
        if (!mine) {
            Box(Modifier.size(30.dp).clip(CircleShape).background(Brush.linearGradient(listOf(DreamPink, DreamPurple)))) {
                if (item.avatarUrl.isNotEmpty()) {
                    AsyncImage(item.avatarUrl, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
            }
            Spacer(Modifier.width(6.dp))
        }
        Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
            Text(item.nickname + role, color = DreamTextLight, fontSize = 10.sp)
            Text(
                item.content, color = if (mine) Color.White else DreamText, fontSize = 13.sp,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(if (mine) DreamPink else DreamCard)
                    .padding(horizontal = 10.dp, vertical = 6.dp)
            )
        }
    }
}
