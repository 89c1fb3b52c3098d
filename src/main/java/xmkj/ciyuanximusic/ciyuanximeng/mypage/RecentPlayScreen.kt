/*
 * Shows the full recent-play history as a Compose screen and starts playback of any entry from it.
 * The main composable loads the list from RecentPlayManager once on a background thread and keeps
 * it in local state. That state drives a loading spinner, an empty placeholder or a lazy list of
 * RecentSongItem rows, plus a header count and a clear-all dialog. A row tap goes to
 * playRecentSong, which builds a MusicPlayer track, queues it and plays it from a local file or
 * from a URL fetched over the network. A file-level job ensures only the latest tap's playback
 * request is still running.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.RecentPlayManager
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

/** 梦幻·最近播放二级页 — 最近播放歌曲的完整列表 */


@Composable
fun RecentPlayScreen(onBack: () -> Unit = {}) {
    // The Android context is captured here because RecentPlayManager needs it both for loading and
    // for clearing the history.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val screenInfo = rememberScreenInfo()
    // This list is the single source of truth for the count, header buttons, list rows and dialog
    // text, so replacing it recomposes all of them together.
    val recentList = remember { mutableStateOf<List<RecentPlayManager.RecentSong>>(emptyList()) }
    // The flag starts true so the first frame shows the spinner, not the empty placeholder, before
    // the load finishes.
    val loading = remember { mutableStateOf(true) }
    val showClearDialog = remember { mutableStateOf(false) }
    // The format is remembered so it is not rebuilt on every recomposition; the pattern gives a
    // two-digit month and day plus 24-hour time, with no year.
    val timeFormat = remember { SimpleDateFormat("MM-dd HH:mm", Locale.CHINA) }

    // 加载最近播放列表
    LaunchedEffect(Unit) {
        // With a Unit key this effect runs once when the screen enters composition, so the list is
        // not reloaded on recomposition.
        try {
            val list = withContext(Dispatchers.IO) { RecentPlayManager.getAll(context) }
            recentList.value = list
        } catch (e: Exception) {
            // A failed load is shown as an empty history, so the user sees the same empty
            // placeholder as with no records and no error message.
            recentList.value = emptyList()
        } finally {
            // Clearing the flag in finally ends the spinner on both success and failure; the list
            // is set before the flag, so the list branch never renders stale data.
            loading.value = false
        }
    }

    // 系统返回键
    BackHandler(onBack = onBack)

    // The outer box fills the screen with the background, and the column inside is centred and
    // capped at the screen-dependent content width.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(LightBg),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .contentMaxWidth(screenInfo.contentMaxWidth),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // ═══ 头部栏 ═══
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The back button calls the same onBack as the system back key handled above, so
                // both leave the screen the same way.
                Box(
                    modifier = Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .background(LightCard)
                        .clickable(onClick = onBack),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack, "返回",
                        modifier = Modifier.size(20.dp),
                        tint = LightTextPrimary
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(
                    "最近播放", modifier = Modifier.weight(1f),
                    color = LightTextPrimary, fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // 清空按钮
                if (recentList.value.isNotEmpty()) {
                    // This button only opens the confirmation dialog; it is hidden when the list
                    // is empty, so an empty history cannot be cleared again.
                    Box(
                        modifier = Modifier
                            .size(38.dp)
                            .clip(CircleShape)
                            .background(LightCard)
                            .clickable { showClearDialog.value = true },
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            Icons.Filled.Delete, "清空",
                            modifier = Modifier.size(18.dp),
                            tint = LightTextSecondary
                        )
                    }
                }
            }

            // ═══ 顶部统计 ═══
            if (!loading.value && recentList.value.isNotEmpty()) {
                // The stats row needs loading finished and a non-empty list, because it calls
                // first() on the list, which would throw on an empty one.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = screenInfo.horizontalPadding, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start
                ) {
                    Text(
                        "共 ${recentList.value.size} 首歌曲",
                        color = LightTextSecondary,
                        fontSize = 12.sp
                    )
                    Spacer(Modifier.weight(1f))
                    // The time shown is the playedAt of the list's first entry, converted from
                    // epoch milliseconds by Date.
                    Text(
                        "最近更新 ${timeFormat.format(Date(recentList.value.first().playedAt))}",
                        color = LightTextMuted,
                        fontSize = 11.sp
                    )
                }
            }

            // ═══ 内容区 ═══
            if (loading.value) {
                // 加载中
                Box(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    // While loading, the spinner fills the content area, so the header stays
                    // visible and usable for going back.
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = LightAccent,
                        strokeWidth = 2.dp
                    )
                }
            } else if (recentList.value.isEmpty()) {
                // 空状态
                Column(
                    modifier = Modifier
                        .fillMaxSize(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // The empty state appears when there are no records, after a failed load and
                    // right after clearing the history.
                    Text("🎵", fontSize = 56.sp)
                    Spacer(Modifier.height(10.dp))
                    Text("还没有播放记录呢~", color = LightTextSecondary, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "去听几首歌，这里就会显示啦",
                        color = LightTextMuted,
                        fontSize = 11.sp
                    )
                }
            } else {
                // 歌曲列表
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize(),
                    contentPadding = PaddingValues(
                        horizontal = 12.dp,
                        vertical = 8.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each row formats its own playedAt with the shared formatter and gets two
                    // callbacks: a tap replaces playback, while the side button only queues the
                    // song next.
                    itemsIndexed(recentList.value) { index, song ->
                        RecentSongItem(
                            song = song,
                            timeText = timeFormat.format(Date(song.playedAt)),
                            onClick = {
                                // 播放该歌曲并自动设为队列
                                playRecentSong(song)
                            },
                            onPlayNext = {
                                // 下一首播放
                                MusicPlayer.playNext(song)
                                DynamicIslandHost.show("已添加到下一首播放")
                            }
                        )
                    }
                    // 底部占位
                    item { Spacer(Modifier.height(20.dp)) }
                }
            }
        }
    }

    // ═══ 清空确认弹窗 ═══
    if (showClearDialog.value) {
        // Confirming runs RecentPlayManager.clear inside the click handler and then empties the
        // local list. The UI switches to the empty state at once, without a reload.
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        RecentPlayManager.clear(context)
                        recentList.value = emptyList()
                        showClearDialog.value = false
                        DynamicIslandHost.show("已清空最近播放")
                    }
                ) { Text("清空", color = Color(0xFFFF6347)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { showClearDialog.value = false }
                ) { Text("取消") }
            },
            title = { Text("清空最近播放", color = LightTextPrimary) },
            text = {
                Text(
                    "确定清空全部 ${recentList.value.size} 条播放记录吗？此操作不可撤销",
                    color = LightTextSecondary,
                    fontSize = 13.sp
                )
            },
            containerColor = LightCard
        )
    }
}

// ════════════════════════════════════════════════════════════════
//  子组件：单条最近播放歌曲行
// ════════════════════════════════════════════════════════════════

@Composable
private fun RecentSongItem(
    song: RecentPlayManager.RecentSong,
    timeText: String,
    onClick: () -> Unit,
    onPlayNext: () -> Unit
) {
    val menuExpanded = remember { mutableStateOf(false) }

    // The whole row is clickable for playback. The next-play button inside it handles its own
    // click, so tapping it does not also start the song.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(LightCard.copy(alpha = 0.7f))
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // 封面
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(LightSurface),
            contentAlignment = Alignment.Center
        ) {
            // An empty cover URL is not passed to the image loader; a music-note icon is drawn in
            // the same 46dp box instead.
            if (song.coverUrl.isNotEmpty()) {
                AsyncImage(
                    model = song.coverUrl,
                    contentDescription = song.name,
                    modifier = Modifier
                        .fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    IconsEx.MusicNote(), null,
                    modifier = Modifier.size(20.dp),
                    tint = LightTextSecondary
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        // 歌名 + 歌手 + 时间
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                song.name,
                color = LightTextPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(3.dp))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // The artist text takes the remaining width and ellipsizes, so the timestamp on
                // its right always keeps its full width.
                Text(
                    song.artist,
                    modifier = Modifier.weight(1f),
                    color = LightTextSecondary,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text(
                    timeText,
                    color = LightTextMuted,
                    fontSize = 10.sp
                )
            }
        }

        // 下一首播放按钮
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(CircleShape)
                .background(LightSurface)
                .clickable { onPlayNext() },
            contentAlignment = Alignment.Center
        ) {
            Icon(
                IconsEx.QueueMusic(), "下一首播放",
                modifier = Modifier.size(16.dp),
                tint = LightAccent
            )
        }
    }
}

// ════════════════════════════════════════════════════════════════
//  播放最近播放歌曲
// ════════════════════════════════════════════════════════════════

private var playRecentJob: Job? = null

/**
 * Starts playback of a history entry on the main dispatcher and reports failures through
 * DynamicIslandHost. Entries with a local path play that file directly. Other entries ask
 * MusicSourceService for a URL first.
 */
private fun playRecentSong(song: RecentPlayManager.RecentSong) {
    // The job runs in its own main-thread scope, not the screen's, so a started fetch still leads
    // to playback after the user leaves the screen.
    val scope = CoroutineScope(Dispatchers.Main)
    // Because playRecentJob is shared file-wide, a new tap cancels the previous request. Example:
    // tapping A and then B while A's URL is still loading cancels A, so only B plays.
    playRecentJob?.cancel()
    playRecentJob = scope.launch {
        try {
            // 优先使用本地路径
            if (song.localPath.isNotEmpty()) {
                // The track keeps the saved metadata and the local path, and the same path is
                // handed to play below as the source.
                val track = MusicPlayer.TrackInfo(
                    name = song.name,
                    artist = song.artist,
                    coverUrl = song.coverUrl,
                    hash = song.hash,
                    duration = song.duration,
                    id = song.id,
                    localPath = song.localPath,
                    qualityTags = song.qualityTags,
                    source = song.source
                )
                // The track is appended to the queue before its position is looked up, so indexOf
                // can normally find it.
                MusicPlayer.addToQueue(track)
                // The lookup depends on TrackInfo equality, and a result of -1 leaves
                // currentQueueIndex unchanged instead of setting an invalid position.
                val idx = MusicPlayer.playQueue.indexOf(track)
                if (idx >= 0) MusicPlayer.currentQueueIndex = idx
                MusicPlayer.play(track, song.localPath)
            } else {
                // 从网络获取播放地址
                val sourceType = MusicSourceService.SourceType.values()
                    .firstOrNull { it.tag == song.source }
                    ?: MusicSourceService.SourceType.KG

                // The URL is fetched on the IO dispatcher and the job resumes on the main thread,
                // so the queue and player calls below run on the main thread. The source type is
                // the enum entry whose tag matches the saved source, falling back to KG when none
                // matches, for example for an empty source.
                val url = withContext(Dispatchers.IO) {
                    MusicSourceService.getPlayUrl(
                        type = sourceType,
                        hash = song.hash,
                        id = song.id
                    )
                }

                // A null URL means no playable address was found; the track is then neither queued
                // nor played and only a message is shown.
                if (url != null) {
                    // This track has no localPath, because the fetched URL is passed to play as
                    // the source instead.
                    val track = MusicPlayer.TrackInfo(
                        name = song.name,
                        artist = song.artist,
                        coverUrl = song.coverUrl,
                        hash = song.hash,
                        duration = song.duration,
                        id = song.id,
                        qualityTags = song.qualityTags,
                        source = song.source
                    )
                    // Queueing and index setting follow the same steps as the local-file branch,
                    // so both paths leave the queue positioned on the song being played.
                    MusicPlayer.addToQueue(track)
                    val idx = MusicPlayer.playQueue.indexOf(track)
                    if (idx >= 0) MusicPlayer.currentQueueIndex = idx
                    MusicPlayer.play(track, url)
                } else {
                    // This message covers only the null-URL case; exceptions thrown during the
                    // fetch are handled by the generic handler below.
                    DynamicIslandHost.show("获取播放链接失败")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a job replaced by a newer tap ends quietly and is
            // not reported as a playback failure by the handler below.
            throw e
        } catch (e: Exception) {
            // Any other exception, from the fetch or from the player, becomes a message that
            // includes the exception text, which may be null.
            DynamicIslandHost.show("播放失败: ${e.message}")
        }
    }
}
