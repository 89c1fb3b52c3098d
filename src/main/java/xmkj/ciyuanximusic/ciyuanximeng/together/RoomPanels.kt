/*
 * Bottom-sheet panels opened from the room screen: the room's song list, the room editor and the
 * owner's member list, each drawn inside the shared RoomPanel frame. Each panel keeps its own
 * loaded data in remember and loads it when first composed. The caller's toast state carries
 * errors and results back to the screen. Network work runs in the caller's scope, and removals,
 * cover uploads, saves and admin changes are handed to action objects and helpers that the panels
 * build and invoke.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** A sheet over the room screen's lower part; a tap outside or back closes it. */
@Composable
private fun RoomPanel(title: String, onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The panel is composed after the screen's own BackHandler, so while it is open, back closes
    // the sheet instead of leaving the room.
    BackHandler(onBack = onDismiss)
    // The dimmed backdrop fills the screen and dismisses on a tap, with no ripple.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onDismiss),
        contentAlignment = Alignment.BottomCenter
    ) {
        // The empty click handler on the sheet consumes taps, so they don't reach the backdrop and
        // close the panel. imePadding lifts the sheet above the keyboard.
        Surface(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(0.75f).imePadding()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { },
            shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
            color = DreamWhite
        ) {
            Column(modifier = Modifier.navigationBarsPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(title, color = DreamText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The × is plain text with its own dismiss click.
                    Text("×", color = DreamTextLight, fontSize = 18.sp, modifier = Modifier.clickable(onClick = onDismiss).padding(4.dp))
                }
                // content runs in this Column's ColumnScope, so panels can use align and weight on
                // their children.
                content()
            }
        }
    }
}

/** The room's list: a tap switches the room to that song; its requester or a manager removes it. */
@Composable
internal fun RoomSongListPanel(
    roomId: String, myCid: String, canManage: Boolean,
    showSongList: MutableState<Boolean>, toast: MutableState<String>, scope: CoroutineScope
) {
    // The list starts empty, so the empty-list text shows until the first load finishes.
    val songs = remember { mutableStateOf<List<TogetherApi.RoomSong>>(emptyList()) }
    // Each change of this counter restarts the loading effect below and so reloads the list.
    val refreshTrigger = remember { mutableStateOf(0) }
    // A reload waits for the removals asked for before it
    val removals = remember { mutableListOf<Job>() }
    // A new counter value cancels any running load and starts a new one. The new load first joins
    // every removal job recorded so far; joining a finished job returns at once.
    LaunchedEffect(refreshTrigger.value) {
        removals.forEach { it.join() }
        try {
            // A failed load keeps the previous list and only shows a toast.
            songs.value = TogetherApi.parseRoomPlaylist(TogetherApi.getRoomPlaylist(roomId))
        } catch (_: Exception) { toast.value = "加载歌单失败" }
    }
    // Each removal runs in the screen's scope. Its Job is added to removals so the next reload
    // waits for it.
    val onRemoveSong: (Long) -> Unit = { id -> removals += scope.launch { removeSong(roomId, myCid, id, toast) } }
    // Closing only clears showSongList; the screen then stops composing this panel.
    RoomPanel("歌单", { showSongList.value = false }) {
        if (songs.value.isEmpty()) Text("还没有人点歌", color = DreamTextLight, fontSize = 13.sp)
        LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows are keyed by song id. A tap on a row launches switchSong with that id and the
            // panel's visibility flag.
            items(songs.value, key = { it.id }) { song ->
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DreamCard)
                        .clickable { scope.launch { switchSong(roomId, myCid, song.id, showSongList, toast) } }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(song.songName, color = DreamText, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${song.singer} · ${song.addedByNickname} 点歌", color = DreamTextLight, fontSize = 10.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // A playStatus of "playing" marks the room's current song.
                    if (song.playStatus == "playing") Text("播放中", color = DreamPink, fontSize = 11.sp)
                    // Removal is offered on every row to managers. Other users see it only on rows
                    // whose addedByCiyuanxiId equals their own id.
                    if (canManage || song.addedByCiyuanxiId == myCid) {
                        // The action is remembered per song value, so a reloaded row with changed
                        // data gets a new one. It is a () -> Unit, so it serves directly as the
                        // click handler.
                        val remove = remember(song) { RemoveSongAction(onRemoveSong, song, refreshTrigger) }
                        Text("移除", color = DreamTextLight, fontSize = 11.sp,
                            modifier = Modifier.clickable(onClick = remove).padding(horizontal = 8.dp, vertical = 4.dp))
                    }
                }
            }
        }
    }
}

/** Editing the room: cover (uploaded when picked), title, notice and description, saved together. */
@Composable
internal fun RoomEditPanel(
    roomId: String, myCid: String,
    detail: MutableState<TogetherApi.RoomDetail?>, description: MutableState<String>,
    toast: MutableState<String>, scope: CoroutineScope, onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // This is the cover URL at the time the panel opens, kept apart from coverUrl, which an upload
    // replaces. Both are passed to RoomSaveAction.
    val initialCoverUrl = remember { detail.value?.coverUrl.orEmpty() }
    // The fields are seeded once from the shared detail when the panel opens. Later changes to
    // detail while the panel stays open don't reach them.
    val title = remember { mutableStateOf(detail.value?.title.orEmpty()) }
    val notice = remember { mutableStateOf(detail.value?.notice.orEmpty()) }
    val desc = remember { mutableStateOf(description.value) }
    val coverUrl = remember { mutableStateOf(initialCoverUrl) }
    val coverPath = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val uploading = remember { mutableStateOf(false) }
    // The decoration boxes are built once and invoked with each field's inner text.
    val noticeBox = remember { NoticeBoxContent(notice) }
    val descriptionBox = remember { DescriptionBoxContent(desc) }
    val onToast: (String) -> Unit = { toast.value = it }
    // GetContent yields null when the user backs out of the picker, and then nothing happens.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // uploading is raised before the coroutine starts, so the cover chip and the save
            // button are locked from the next frame. The upload action receives the same state.
            uploading.value = true
            // The upload action object is built and invoked at once inside the coroutine.
            scope.launch { RoomCoverUploadAction(context, uri, onToast, myCid, uploading, coverUrl, coverPath)() }
        }
    }
    val style = TextStyle(color = DreamText, fontSize = 14.sp)
    RoomPanel("编辑房间", onDismiss) {
        Column(modifier = Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The gradient shows as a placeholder while coverUrl is empty.
                Box(Modifier.size(64.dp).clip(RoundedCornerShape(12.dp)).background(Brush.linearGradient(listOf(DreamPink, DreamPurple)))) {
                    if (coverUrl.value.isNotEmpty()) {
                        AsyncImage(coverUrl.value, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                }
                Spacer(Modifier.width(12.dp))
                // While uploading, the chip ignores taps, so this panel starts no second upload.
                // The picker is limited to images.
                RoomChip(if (uploading.value) "上传中…" else "更换封面") { if (!uploading.value) picker.launch("image/*") }
            }
            BasicTextField(
                value = title.value, onValueChange = { title.value = it }, singleLine = true, textStyle = style,
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(LightSurface)
                        .padding(horizontal = 12.dp, vertical = 10.dp)) {
                        // The placeholder is drawn under the inner text field and only while the
                        // title is empty.
                        if (title.value.isEmpty()) Text("房间名称", color = LightTextMuted, fontSize = 13.sp)
                        inner()
                    }
                }
            )
            // The notice and description fields are multi-line and use the remembered decoration
            // boxes.
            BasicTextField(value = notice.value, onValueChange = { notice.value = it }, textStyle = style,
                decorationBox = { noticeBox(it) })
            BasicTextField(value = desc.value, onValueChange = { desc.value = it }, textStyle = style,
                decorationBox = { descriptionBox(it) })
            Text(
                if (saving.value) "保存中…" else "保存", color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(DreamPink)
                    .clickable(enabled = !saving.value && !uploading.value) {
                        // The button is disabled while saving or uploading, so a save never starts
                        // while a cover upload is still running. saving is raised before the
                        // launch and handed to the save action.
                        saving.value = true
                        scope.launch {
                            // The callback writes the saved values into the screen's shared detail
                            // and description, so the header and notice update. copy leaves detail
                            // null if it was null.
                            RoomSaveAction(roomId, myCid, initialCoverUrl, onToast, { t, n, d, c ->
                                detail.value = detail.value?.copy(title = t, notice = n, description = d, coverUrl = c)
                                description.value = d
                            }, onDismiss, title, notice, desc, coverUrl, coverPath, saving)()
                        }
                    }
                    .padding(vertical = 12.dp)
            )
        }
    }
}

/** The owner's member list: admins can be removed, members made admins (five at most). */
@Composable
internal fun RoomMembersPanel(
    roomId: String, myCid: String, toast: MutableState<String>, scope: CoroutineScope, onDismiss: () -> Unit
) {
    val users = remember { mutableStateOf<List<TogetherApi.RoomUser>>(emptyList()) }
    // loading starts true, so the spinner shows before the first load.
    val loading = remember { mutableStateOf(true) }
    // Keyed on roomId, the load runs once per room. A failure shows a toast, and finally still
    // ends loading.
    LaunchedEffect(roomId) {
        try {
            users.value = TogetherApi.parseRoomUsers(TogetherApi.getRoomUsers(roomId))
        } catch (_: Exception) { toast.value = "加载失败" }
        finally { loading.value = false }
    }
    // Users whose role is neither admin nor member, such as an owner, appear in neither section.
    val admins = users.value.filter { it.role == "admin" }
    val members = users.value.filter { it.role == "member" }
    RoomPanel("成员", onDismiss) {
        if (loading.value) {
            CircularProgressIndicator(modifier = Modifier.size(28.dp).align(Alignment.CenterHorizontally), color = DreamPink, strokeWidth = 2.dp)
        } else {
            LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both row builders get the shared loading and users states. Whoever sets loading
                // swaps the whole list for the spinner until it is cleared.
                val adminRow = RemoveUserItem(admins, scope, roomId, myCid, toast, loading, users)
                val memberRow = AddAdminItem(members, admins, scope, roomId, myCid, toast, loading, users)
                item { SectionTitle("管理员") }
                // The builder is called with the item scope and the index into admins.
                items(admins.size, key = { admins[it].ciyuanxiId }) { adminRow(this, it) }
                item { SectionTitle("成员") }
                items(members.size, key = { members[it].ciyuanxiId }) { memberRow(this, it) }
            }
        }
    }
}
