/*
 * Draws the full-screen player straight from MusicPlayer's state: cover, title, synced lyrics,
 * progress, transport buttons and the action row. Local remembered flags control three layers
 * drawn above the page inside the outer Box: the queue sheet, the share sheet and the
 * master-quality loading scrim. The quality menu passes each pick, as its label, to
 * playScreenSwitchHandler's arguments. That handler raises one overlay flag and isSwitchingQuality
 * while MusicPlayer.changeQuality runs. Queue changes, from the drag handle or from the long-press
 * "play next" item, all go through moveInQueue, which keeps the playing track current.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import android.content.Intent
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.RepeatOne
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import coil3.compose.AsyncImage
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.DreamPink
import xmkj.ciyuanximusic.ciyuanximeng.components.DreamText
import xmkj.ciyuanximusic.ciyuanximeng.components.TopBarWithLyric
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.Quality
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * Grey used for secondary text, the cover placeholder and lyric lines that are not playing.
 */
private val Muted = Color(0xFF8A8A9A)
/**
 * Used both as the queue row height and as the unit for turning a drag offset into a number of
 * rows moved. Changing it changes both together.
 */
private val QueueRowHeight = 56.dp

/** 全屏播放页：封面、歌词、进度、播放控制、播放队列、音质切换、分享与推荐。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun PlayScreen(
    onBack: () -> Unit,
    onNext: () -> Unit,
    onPrev: () -> Unit,
    onDownloadClick: () -> Unit,
    onExportClick: () -> Unit,
    onTagClick: () -> Unit
) {
    // Read each time the screen composes. When nothing is loaded it is null, and the fallbacks
    // below are shown.
    val track = MusicPlayer.currentTrack
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val showQueue = remember { mutableStateOf(false) }
    val showQueueMenu = remember { mutableStateOf(false) }
    // Position of the queue row being dragged; -1 means no row is being dragged.
    val dragFromIndex = remember { mutableIntStateOf(-1) }
    // Position of the row whose long-press menu is open; -1 means none. It works with
    // showQueueMenu so that only one row's menu can expand.
    val queueMenuIndex = remember { mutableIntStateOf(-1) }
    // Total vertical drag in pixels since onDragStart. It is negative when dragging upward.
    val dragOffsetY = remember { mutableFloatStateOf(0f) }
    val showQualityMenu = remember { mutableStateOf(false) }
    // True from the moment a quality change starts until changeQuality calls back. While it is
    // set, the quality button shows 切换中… and further picks are ignored.
    val isSwitchingQuality = remember { mutableStateOf(false) }
    // One flag per master quality. The list near the end of the Box shows the scrim for the first
    // flag that is raised.
    val showMasterLoading = remember { mutableStateOf(false) }
    val showZhenMasterLoading = remember { mutableStateOf(false) }
    val showPanoramaMasterLoading = remember { mutableStateOf(false) }
    val showAiMasterLoading = remember { mutableStateOf(false) }
    val showExclusiveAiMasterLoading = remember { mutableStateOf(false) }
    val isSharing = remember { mutableStateOf(false) }
    val shareResultText = remember { mutableStateOf("") }
    val showShareSheet = remember { mutableStateOf(false) }
    val isSendingToChannel = remember { mutableStateOf(false) }

    // A Box is used so that each overlay block after the main column draws above it. Later blocks
    // draw above earlier ones.
    Box(modifier = Modifier.fillMaxSize().background(Color.White)) {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            TopBarWithLyric(onBack = onBack)
            Box(
                modifier = Modifier.padding(top = 20.dp).size(200.dp).clip(RoundedCornerShape(20.dp)).background(Color(0xFFE8E8F0)),
                contentAlignment = Alignment.Center
            ) {
                // isNullOrEmpty is true for a null track as well, so the ♪ placeholder covers both
                // a missing track and a missing cover URL.
                if (!track?.coverUrl.isNullOrEmpty()) {
                    AsyncImage(model = track?.coverUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text("♪", fontSize = 48.sp, color = Muted)
                }
            }
            Text(track?.name ?: "次元惜", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = DreamText, maxLines = 1,
                overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 16.dp, start = 24.dp, end = 24.dp))
            Text(track?.artist ?: "", fontSize = 14.sp, color = Muted, maxLines = 1)
            // weight(1f) gives the lyrics all the height left over after the fixed parts above and
            // below.
            FullLyrics(Modifier.weight(1f).fillMaxWidth().padding(vertical = 12.dp))
            ProgressBar()
            // 播放模式、上一首、播放/暂停、下一首、播放队列
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                val mode = MusicPlayer.playMode
                // Moves to the next PlayMode in declaration order, wrapping from the last back to
                // the first. mode was read before the click, so the icon shows the new mode on the
                // next composition.
                IconButton(onClick = {
                    MusicPlayer.playMode = MusicPlayer.PlayMode.entries[(mode.ordinal + 1) % MusicPlayer.PlayMode.entries.size]
                    scope.launch { playModeNotice() }
                }) {
                    val icon = when (mode) {
                        MusicPlayer.PlayMode.SEQUENCE -> Icons.AutoMirrored.Filled.PlaylistPlay
                        MusicPlayer.PlayMode.REPEAT_ALL -> Icons.Filled.Repeat
                        MusicPlayer.PlayMode.REPEAT_ONE -> Icons.Filled.RepeatOne
                        MusicPlayer.PlayMode.SHUFFLE -> Icons.Filled.Shuffle
                    }
                    Icon(icon, contentDescription = toLabel(mode), tint = DreamText)
                }
                IconButton(onClick = onPrev) { Icon(Icons.Filled.SkipPrevious, contentDescription = "上一首", tint = DreamText) }
                // The 32 dp corner radius is half of 64 dp, which makes the play button a circle.
                IconButton(onClick = { MusicPlayer.togglePlayPause() }, modifier = Modifier.size(64.dp).clip(RoundedCornerShape(32.dp)).background(DreamPink)) {
                    val playing = MusicPlayer.isPlaying
                    Icon(if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow, contentDescription = if (playing) "暂停" else "播放", tint = Color.White)
                }
                IconButton(onClick = onNext) { Icon(Icons.Filled.SkipNext, contentDescription = "下一首", tint = DreamText) }
                IconButton(onClick = { showQueue.value = true }) { Icon(Icons.AutoMirrored.Filled.QueueMusic, contentDescription = "播放队列", tint = DreamText) }
            }
            // 音质、分享、推荐到频道、下载、导出
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box {
                    TextButton(onClick = { showQualityMenu.value = true }) {
                        // Shows the current quality's label, or 切换中… while a switch is running.
                        Text(if (isSwitchingQuality.value) "切换中…" else MusicSourceService.qualityToString(MusicPlayer.currentQuality), color = DreamPink, fontSize = 13.sp)
                    }
                    DropdownMenu(expanded = showQualityMenu.value, onDismissRequest = { showQualityMenu.value = false }) {
                        // Built again each time the open menu composes. The first five arguments
                        // are the overlay flags' plain Boolean values from this composition, and
                        // the others are the states themselves.
                        val switch = PlayScreenSwitchLambda(
                            showMasterLoading.value, showZhenMasterLoading.value, showPanoramaMasterLoading.value,
                            showAiMasterLoading.value, showExclusiveAiMasterLoading.value, scope, showQualityMenu, isSwitchingQuality,
                            showMasterLoading, showZhenMasterLoading, showPanoramaMasterLoading, showAiMasterLoading, showExclusiveAiMasterLoading
                        )
                        // Items follow getSupportedQualities' order, and the quality now playing
                        // is drawn in pink. Each item passes only its label, so labels have to be
                        // unique for the right quality to be picked.
                        MusicSourceService.getSupportedQualities().forEach { quality ->
                            val label = MusicSourceService.qualityToString(quality)
                            DropdownMenuItem(text = {
                                Text(label, color = if (quality == MusicPlayer.currentQuality) DreamPink else DreamText, fontSize = 13.sp)
                            }, onClick = { switch(label) })
                        }
                    }
                }
                // With no track the tap does nothing. isSharing stops a second share from starting
                // while one is in progress, and the states are passed so that shareTrack can fill
                // the result text and open the sheet.
                IconButton(onClick = {
                    val t = track ?: return@IconButton
                    if (!isSharing.value) scope.launch { shareTrack(t, MusicPlayer.isSourceEnabled(), isSharing, shareResultText, showShareSheet) }
                }) { Icon(Icons.Filled.Share, contentDescription = if (isSharing.value) "分享中" else "分享", tint = DreamText) }
                // The flag is set before the coroutine starts, so a second tap in the same frame
                // is already rejected. The song card takes its fields from the current track, and
                // the flag itself is passed to sendSongCardToChannel.
                IconButton(onClick = {
                    val t = track ?: return@IconButton
                    if (isSendingToChannel.value) return@IconButton
                    isSendingToChannel.value = true
                    val extra = ChatApi.SongCardExtra(t.name, t.artist, t.coverUrl, t.hash, t.source, t.id, t.duration)
                    scope.launch { sendSongCardToChannel(UserSession.ciyuanxiId, extra, onTagClick, isSendingToChannel) }
                }) { Icon(Icons.Filled.Tag, contentDescription = if (isSendingToChannel.value) "推荐中" else "推荐到频道", tint = DreamText) }
                // Download and master export are left to the caller's callbacks.
                IconButton(onClick = onDownloadClick) { Icon(Icons.Filled.Download, contentDescription = "下载", tint = DreamText) }
                IconButton(onClick = onExportClick) { Icon(Icons.Filled.Album, contentDescription = "母带导出", tint = DreamText) }
            }
        }

        // The queue sheet covers the bottom 60% of the screen. A tap on the dimmed area above it
        // closes the sheet through Scrim.
        if (showQueue.value) {
            Scrim(onClick = { showQueue.value = false }) {
                Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().fillMaxHeight(0.6f).background(Color.White)
                    .clickable(enabled = false) {}) {
                    // Read when the sheet composes. Because moveInQueue assigns a new list, the
                    // sheet shows the new order.
                    val queue = MusicPlayer.playQueue
                    Text("播放队列（${queue.size}）", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = DreamText, modifier = Modifier.padding(16.dp))
                    LazyColumn {
                        // Rows have no keys, so they are matched by position. After a move, each
                        // position shows the item that now sits there.
                        itemsIndexed(queue) { index, item ->
                            val dragging = dragFromIndex.intValue == index
                            Row(
                                modifier = Modifier.fillMaxWidth().height(QueueRowHeight).zIndex(if (dragging) 1f else 0f)
                                    .graphicsLayer(DragLayerStyle(if (dragging) 1.03f else 1f, if (dragging) 8f else 0f, dragging, dragOffsetY))
                                    .background(Color.White)
                                    .combinedClickable(
                                        onClick = PlayFromQueueAction(index, dragFromIndex, showQueue),
                                        onLongClick = QueueMenuOpener(index, dragFromIndex, queueMenuIndex, showQueueMenu)
                                    )
                                    .padding(start = 16.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The row at currentQueueIndex is drawn in pink.
                                Text("${item.name} - ${item.artist}", fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                    color = if (index == MusicPlayer.currentQueueIndex) DreamPink else DreamText, modifier = Modifier.weight(1f))
                                // 按住把手上下拖动排序：松手时按拖过的行数移动
                                Icon(Icons.Filled.DragHandle, contentDescription = "拖动排序", tint = Muted,
                                    modifier = Modifier.size(QueueRowHeight).padding(16.dp).pointerInput(index) {
                                        // Only a drag that starts on the handle reorders the
                                        // queue. A press on the rest of the row stays a tap or a
                                        // long press.
                                        detectVerticalDragGestures(
                                            onDragStart = { dragFromIndex.intValue = index; dragOffsetY.floatValue = 0f },
                                            onDragEnd = {
                                                val rows = (dragOffsetY.floatValue / QueueRowHeight.toPx()).roundToInt()
                                                moveInQueue(index, (index + rows).coerceIn(0, MusicPlayer.playQueue.lastIndex))
                                                dragFromIndex.intValue = -1; dragOffsetY.floatValue = 0f
                                            },
                                            onDragCancel = { dragFromIndex.intValue = -1; dragOffsetY.floatValue = 0f }
                                        ) { _, dy -> dragOffsetY.floatValue += dy }
                                    })
                                // One shared menu flag, so the menu opens only on the row whose
                                // position matches queueMenuIndex.
                                DropdownMenu(expanded = showQueueMenu.value && queueMenuIndex.intValue == index, onDismissRequest = { showQueueMenu.value = false }) {
                                    // Moves the row to just after the playing track. With current
                                    // = 5, row 8 moves to 6. Row 2 moves to 5: removing it shifts
                                    // the playing track to 4, so position 5 is right after it.
                                    // Choosing the playing row itself is a no-op, because
                                    // moveInQueue ignores a move to the same position.
                                    DropdownMenuItem(text = { Text("下一首播放") }, onClick = {
                                        val current = MusicPlayer.currentQueueIndex
                                        moveInQueue(index, if (index > current) current + 1 else current)
                                        showQueueMenu.value = false
                                        scope.launch { addedToQueueNotice() }
                                    })
                                }
                            }
                        }
                    }
                }
            }
        }

        // The share sheet shows shareResultText and offers WeChat, the system chooser or cancel. A
        // tap on the dimmed area closes it.
        if (showShareSheet.value) {
            Scrim(onClick = { showShareSheet.value = false }) {
                Column(modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.White).padding(20.dp)
                    .clickable(enabled = false) {}) {
                    Text(shareResultText.value, fontSize = 14.sp, color = DreamText)
                    Row(modifier = Modifier.fillMaxWidth().padding(top = 12.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        // A plain-text send intent carrying the share text, used both by the
                        // WeChat button and by the chooser.
                        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, shareResultText.value)
                        // If the package has no launch intent, a notice is shown instead of
                        // sending. Otherwise setPackage sends the text straight to that app
                        // without a chooser.
                        TextButton(onClick = {
                            if (context.packageManager.getLaunchIntentForPackage("com.tencent.mm") == null) scope.launch { weChatNotInstalledJob() }
                            else context.startActivity(send.setPackage("com.tencent.mm"))
                        }) { Text("微信", color = DreamText) }
                        // Lets the user pick any app that accepts plain text.
                        TextButton(onClick = { context.startActivity(Intent.createChooser(send, "分享到")) }) { Text("更多", color = DreamText) }
                        TextButton(onClick = { showShareSheet.value = false }) { Text("取消", color = Muted) }
                    }
                }
            }
        }

        // 母带加载中：遮住整页，至少停留到切换结果的提示出现
        listOf(
            showMasterLoading to Quality.CIYUANXI_MASTER, showZhenMasterLoading to Quality.ZHEN_MASTER,
            showPanoramaMasterLoading to Quality.PANORAMA_MASTER, showAiMasterLoading to Quality.AI_MASTER,
            showExclusiveAiMasterLoading to Quality.EXCLUSIVE_AI_MASTER
        ).firstOrNull { it.first.value }?.let { (_, quality) ->
            Scrim(onClick = {}) {
                // Only the first raised flag in the list above is shown, so at most one scrim
                // appears and list order decides which one. The scrim's empty onClick takes every
                // tap, so the page beneath cannot be used while it is up. Its label names the
                // quality paired with that flag.
                Column(modifier = Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(color = DreamPink)
                    Text("正在加载${MusicSourceService.qualityToString(quality)}…", color = Color.White, modifier = Modifier.padding(top = 16.dp))
                }
            }
        }
    }
}

/** A dimmed layer over the whole page; a tap on the dimmed part calls [onClick]. */
@Composable
private fun Scrim(onClick: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    // Because the Box fills the page and is clickable, it takes taps anywhere that its content
    // does not handle itself.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f)).clickable(onClick = onClick), content = content)
}

/** The progress bar with the played and total time; the position is sought when the thumb is let go. */
@Composable
private fun ProgressBar() {
    // While the thumb is being dragged, dragValue is shown instead of the player's position.
    // Otherwise playback updates would pull the thumb back during the drag.
    var dragging by remember { mutableStateOf(false) }
    var dragValue by remember { mutableFloatStateOf(0f) }
    val progress = if (dragging) dragValue else MusicPlayer.playProgress
    // Whole seconds of the duration, which is in milliseconds. The progress is a 0..1 fraction,
    // matching the Slider's default range.
    val totalSec = (MusicPlayer.playDuration / 1000).toInt()
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp)) {
        // Seeking happens once, on release, using the last dragged fraction. Only then is dragging
        // cleared, so the thumb does not jump back before the seek.
        Slider(
            value = progress,
            onValueChange = { dragging = true; dragValue = it },
            onValueChangeFinished = { MusicPlayer.seekToProgress(dragValue); dragging = false }
        )
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // Time played = fraction × total seconds. For example, 0.25 × 240 s gives 60, which is
            // passed to formatDuration.
            Text(MusicSourceService.formatDuration((progress * totalSec).toInt()), fontSize = 11.sp, color = Muted)
            Text(MusicSourceService.formatDuration(totalSec), fontSize = 11.sp, color = Muted)
        }
    }
}

/** Every lyric line, the one playing now highlighted and kept in view. */
@Composable
private fun FullLyrics(modifier: Modifier) {
    // The playback position in milliseconds, rebuilt from the 0..1 progress fraction and the
    // duration.
    val positionMs = (MusicPlayer.playProgress * MusicPlayer.playDuration).toLong()
    val lines = MusicPlayer.getFullLyrics()
    // The last line whose start time has passed. With lines sorted by time, this is the line
    // playing now. Before the first line starts it is -1, and no line is highlighted.
    val current = lines.indexOfLast { it.time <= positionMs }
    val listState = rememberLazyListState()
    LaunchedEffect(current) { if (current > 0) listState.animateScrollToItem((current - 2).coerceAtLeast(0)) }
    LazyColumn(state = listState, modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        itemsIndexed(lines) { index, line ->
            Text(line.text, fontSize = if (index == current) 16.sp else 14.sp, textAlign = TextAlign.Center,
                fontWeight = if (index == current) FontWeight.Bold else FontWeight.Normal,
                color = if (index == current) DreamPink else Muted, modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
        }
    }
}

/** Moves queue row [from] to [to]; the track playing now stays the current one. */
private fun moveInQueue(from: Int, to: Int) {
    // Works on a copy, assigns it back as a new list and then moves the current index to follow
    // the playing track. For example, in [A,B,C,D] with B current, moving 0 to 3 gives [B,C,D,A],
    // and the current index becomes 0.
    val queue = MusicPlayer.playQueue.toMutableList()
    // A position outside the queue, or a move to the same position, returns without touching the
    // player.
    if (from !in queue.indices || to !in queue.indices || from == to) return
    // Captured before the move. When currentQueueIndex is -1 or points outside the list this is
    // null, and the index is left as it is.
    val current = queue.getOrNull(MusicPlayer.currentQueueIndex)
    queue.add(to, queue.removeAt(from))
    MusicPlayer.playQueue = queue
    if (current != null) MusicPlayer.currentQueueIndex = queue.indexOf(current)
}

/** 播放模式的显示名称 */
fun toLabel(mode: MusicPlayer.PlayMode): String = when (mode) {
    // Also used as the mode button's content description.
    MusicPlayer.PlayMode.SEQUENCE -> "顺序播放"
    MusicPlayer.PlayMode.REPEAT_ALL -> "列表循环"
    MusicPlayer.PlayMode.REPEAT_ONE -> "单曲循环"
    MusicPlayer.PlayMode.SHUFFLE -> "随机播放"
}

/**
 * Switches playback to the quality whose label ([MusicSourceService.qualityToString]) is [label].
 * The five flags are the master loading overlays as they stood when the menu was built: while one
 * is up, or a switch is still running, a pick only closes the menu. A master mode shows its overlay
 * for at least 1.5 s; the result clears every overlay and shows its toast.
 */
fun playScreenSwitchHandler(
    masterLoading: Boolean,
    zhenMasterLoading: Boolean,
    panoramaMasterLoading: Boolean,
    aiMasterLoading: Boolean,
    exclusiveAiMasterLoading: Boolean,
    scope: CoroutineScope,
    showQualityMenu: MutableState<Boolean>,
    isSwitchingQuality: MutableState<Boolean>,
    showMasterLoading: MutableState<Boolean>,
    showZhenMasterLoading: MutableState<Boolean>,
    showPanoramaMasterLoading: MutableState<Boolean>,
    showAiMasterLoading: MutableState<Boolean>,
    showExclusiveAiMasterLoading: MutableState<Boolean>,
    label: String
) {
    // The menu closes on every pick, including picks that the guard below ignores.
    showQualityMenu.value = false
    // The overlay flags were captured when the menu composed, while isSwitchingQuality is read
    // live. Either one blocks a new switch.
    if (masterLoading || zhenMasterLoading || panoramaMasterLoading || aiMasterLoading || exclusiveAiMasterLoading || isSwitchingQuality.value) return
    // Maps the label back to a quality by comparing labels. If two qualities share a label the
    // first wins, and if none matches the pick is dropped.
    val quality = MusicSourceService.getSupportedQualities().firstOrNull { MusicSourceService.qualityToString(it) == label } ?: return
    // Only the five master qualities have a loading scrim. Any other quality switches without one.
    val overlay = when (quality) {
        Quality.CIYUANXI_MASTER -> showMasterLoading
        Quality.ZHEN_MASTER -> showZhenMasterLoading
        Quality.PANORAMA_MASTER -> showPanoramaMasterLoading
        Quality.AI_MASTER -> showAiMasterLoading
        Quality.EXCLUSIVE_AI_MASTER -> showExclusiveAiMasterLoading
        else -> null
    }
    // The overlay is raised before changeQuality is called, so the scrim appears at once.
    overlay?.value = true
    isSwitchingQuality.value = true
    // The start time, held in a state, is passed to the result jobs together with a wait of 1500
    // ms for master qualities or 0 for others.
    val masterLoadStartTime = mutableStateOf(System.currentTimeMillis())
    // Each callback clears isSwitchingQuality first, before its job runs. A raised overlay flag
    // still blocks new picks until the job clears it.
    MusicPlayer.changeQuality(quality, onSuccess = {
        isSwitchingQuality.value = false
        scope.launch {
            // The master path runs successLoadingJob with 1500, and every other quality runs
            // successLoadingJobAlt with 0. Both get the label and all five overlay states.
            if (overlay != null) successLoadingJob(1500, label, masterLoadStartTime, showMasterLoading, showZhenMasterLoading,
                showPanoramaMasterLoading, showAiMasterLoading, showExclusiveAiMasterLoading)
            else successLoadingJobAlt(0, label, masterLoadStartTime, showMasterLoading, showZhenMasterLoading,
                showPanoramaMasterLoading, showAiMasterLoading, showExclusiveAiMasterLoading)
        }
    }, onError = { msg ->
        isSwitchingQuality.value = false
        scope.launch {
            // Failure follows the same split, but with failureLoadingJob or failureLoadingJobAlt
            // and the error message in place of the label.
            if (overlay != null) failureLoadingJob(1500, msg, masterLoadStartTime, showMasterLoading, showZhenMasterLoading,
                showPanoramaMasterLoading, showAiMasterLoading, showExclusiveAiMasterLoading)
            else failureLoadingJobAlt(0, msg, masterLoadStartTime, showMasterLoading, showZhenMasterLoading,
                showPanoramaMasterLoading, showAiMasterLoading, showExclusiveAiMasterLoading)
        }
    })
}
