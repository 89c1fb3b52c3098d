package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import xmkj.ciyuanximusic.ciyuanximeng.player.DualChannelAudioProcessor
import xmkj.ciyuanximusic.ciyuanximeng.player.DualChannelNativeController
import xmkj.ciyuanximusic.ciyuanximeng.player.DualChannelRenderersFactory
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.Quality
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.Song

// 实验室配色（深色）
internal val LabBg = Color(0xFF14121F)
internal val LabCard = Color(0xFF221E35)
internal val LabTextPrimary = Color(0xFFF1EEFF)
internal val LabTextSecondary = Color(0xFF9D97BC)
internal val CenterPlayColor = Color(0xFF8E6CFF)
private val LeftEarColor = Color(0xFF4FC3F7)
private val RightEarColor = Color(0xFFFF8A80)

/** The play URL of [song] at [quality] from the song's own source; "" when there is none. */
internal suspend fun fetchPlayUrl(song: Song, quality: Quality): String = runCatching {
    MusicSourceService.getPlayUrl(song.id, song.hash, song.hqHash, song.sqHash, quality, MusicSourceService.SourceType.fromTag(song.source))
}.getOrNull() ?: ""

/** A player whose audio goes through [processor] (one ear's chain). */
@OptIn(UnstableApi::class)
private fun labPlayer(context: Context, processor: DualChannelAudioProcessor): ExoPlayer =
    ExoPlayer.Builder(context, DualChannelRenderersFactory(context, processor)).build()

/** Loads each ear's URL, waits until both players have audio and starts them at the same moment. */
private suspend fun startBoth(
    context: Context,
    leftPlayer: MutableState<ExoPlayer>,
    rightPlayer: MutableState<ExoPlayer>,
    leftUrl: MutableState<String>,
    rightUrl: MutableState<String>,
    isPreparing: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
) {
    val players = listOf(leftPlayer.value to leftUrl.value, rightPlayer.value to rightUrl.value)
    isPreparing.value = true
    players.forEach { (player, url) ->
        if (player.currentMediaItem?.localConfiguration?.uri?.toString() != url) player.setMediaItem(MediaItem.fromUri(url))
        if (player.playbackState == Player.STATE_ENDED) player.seekTo(0)
        player.prepare()
    }
    val ready = withTimeoutOrNull(15_000) {
        while (players.any { it.first.playbackState != Player.STATE_READY }) delay(50)
    } != null
    if (ready) players.forEach { it.first.play() } else Toast.makeText(context, "音频加载失败", Toast.LENGTH_SHORT).show()
    isPreparing.value = false
    isPlaying.value = ready
}

/** Picks [newQuality] from the menu: both ears load their song again at it, in new players on their processors. */
internal fun changeQuality(
    scope: CoroutineScope,
    currentQuality: MutableState<Quality>,
    qualityMenuExpanded: MutableState<Boolean>,
    leftSong: MutableState<Song?>,
    rightSong: MutableState<Song?>,
    isPlaying: MutableState<Boolean>,
    leftPlayer: MutableState<ExoPlayer>,
    rightPlayer: MutableState<ExoPlayer>,
    leftLoading: MutableState<Boolean>,
    leftUrl: MutableState<String>,
    rightLoading: MutableState<Boolean>,
    rightUrl: MutableState<String>,
    isPreparing: MutableState<Boolean>,
    context: Context,
    leftProcessor: DualChannelAudioProcessor,
    rightProcessor: DualChannelAudioProcessor,
    newQuality: Quality,
) {
    qualityMenuExpanded.value = false
    if (newQuality == currentQuality.value) return
    currentQuality.value = newQuality
    val resume = isPlaying.value
    isPlaying.value = false
    scope.launch {
        for ((song, loading, url) in listOf(Triple(leftSong.value, leftLoading, leftUrl), Triple(rightSong.value, rightLoading, rightUrl))) {
            if (song == null) continue
            loading.value = true
            url.value = withContext(Dispatchers.IO) { fetchQualityUrl(song, newQuality) }
            loading.value = false
        }
        leftPlayer.value.release()
        leftPlayer.value = labPlayer(context, leftProcessor)
        rightPlayer.value.release()
        rightPlayer.value = labPlayer(context, rightProcessor)
        if (resume) startBoth(context, leftPlayer, rightPlayer, leftUrl, rightUrl, isPreparing, isPlaying)
    }
}

/** 双链实验室: a song for each ear, played together, each through its own DualChannelAudioProcessor. */
@OptIn(UnstableApi::class)
@Composable
fun DualChannelLabScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val leftProcessor = remember { DualChannelAudioProcessor(isLeftEar = true) }
    val rightProcessor = remember { DualChannelAudioProcessor(isLeftEar = false) }
    val leftPlayer = remember { mutableStateOf(labPlayer(context, leftProcessor)) }
    val rightPlayer = remember { mutableStateOf(labPlayer(context, rightProcessor)) }
    val currentQuality = remember { mutableStateOf(Quality.STANDARD) }
    val qualityMenuExpanded = remember { mutableStateOf(false) }
    val leftSong = remember { mutableStateOf<Song?>(null) }
    val rightSong = remember { mutableStateOf<Song?>(null) }
    val isPlaying = remember { mutableStateOf(false) }
    val leftLoading = remember { mutableStateOf(false) }
    val rightLoading = remember { mutableStateOf(false) }
    val leftUrl = remember { mutableStateOf("") }
    val rightUrl = remember { mutableStateOf("") }
    val isPreparing = remember { mutableStateOf(false) }
    val searchTarget = remember { mutableStateOf(SearchTarget.None) }
    val keyword = remember { mutableStateOf("") }
    val results = remember { mutableStateOf(emptyList<Song>()) }
    val searching = remember { mutableStateOf(false) }

    // The main player pauses and the mini player hides while the lab is open; leaving frees both ears
    DisposableEffect(Unit) {
        MusicPlayer.pause()
        MusicPlayer.inDualChannelLab = true
        onDispose {
            MusicPlayer.inDualChannelLab = false
            leftPlayer.value.release()
            rightPlayer.value.release()
            DualChannelNativeController.reset()
        }
    }
    BackHandler(searchTarget.value != SearchTarget.None) { searchTarget.value = SearchTarget.None }

    fun pause() {
        leftPlayer.value.pause()
        rightPlayer.value.pause()
        isPlaying.value = false
    }

    Column(modifier = Modifier.fillMaxSize().background(LabBg).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).clickable { onBack() }, contentAlignment = Alignment.Center) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp), tint = LabTextPrimary)
            }
            Text("双链实验室", color = LabTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            Box {
                Text("音质：${MusicSourceService.qualityToString(currentQuality.value)}", color = LabTextPrimary, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(LabCard)
                        .clickable { qualityMenuExpanded.value = true }.padding(horizontal = 12.dp, vertical = 6.dp))
                DropdownMenu(expanded = qualityMenuExpanded.value, onDismissRequest = { qualityMenuExpanded.value = false }) {
                    QualityMenuItems(scope, context, leftProcessor, rightProcessor, currentQuality, qualityMenuExpanded, leftSong, rightSong,
                        isPlaying, leftPlayer, rightPlayer, leftLoading, leftUrl, rightLoading, rightUrl, isPreparing)
                }
            }
        }

        if (searchTarget.value == SearchTarget.None) {
            Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("每只耳朵播放一首歌，两路音频各走一条独立的处理链", color = LabTextSecondary, fontSize = 12.sp)
                EarCard("左耳", leftSong.value, leftLoading.value, leftUrl.value, LeftEarColor) { searchTarget.value = SearchTarget.Left }
                EarCard("右耳", rightSong.value, rightLoading.value, rightUrl.value, RightEarColor) { searchTarget.value = SearchTarget.Right }
                val ready = leftUrl.value.isNotEmpty() && rightUrl.value.isNotEmpty() && !isPreparing.value
                Box(
                    modifier = Modifier.align(Alignment.CenterHorizontally).size(72.dp).clip(CircleShape)
                        .background(if (ready) CenterPlayColor else CenterPlayColor.copy(alpha = 0.35f))
                        .clickable(enabled = ready) {
                            if (isPlaying.value) pause()
                            else scope.launch { startBoth(context, leftPlayer, rightPlayer, leftUrl, rightUrl, isPreparing, isPlaying) }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(if (isPlaying.value) Icons.Filled.Pause else Icons.Filled.PlayArrow, if (isPlaying.value) "暂停" else "播放",
                        modifier = Modifier.size(36.dp), tint = Color.White)
                }
                Text(
                    when {
                        isPreparing.value -> "准备中…"
                        isPlaying.value -> "双耳同步播放中"
                        ready -> "点击播放"
                        else -> "请为两只耳朵各选一首歌"
                    },
                    color = LabTextSecondary, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally)
                )
            }
        } else {
            val isLeft = searchTarget.value == SearchTarget.Left
            Column(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (isLeft) "为左耳选择歌曲" else "为右耳选择歌曲", color = LabTextPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    Text("取消", color = LabTextSecondary, fontSize = 13.sp, modifier = Modifier.clickable { searchTarget.value = SearchTarget.None })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(keyword.value, { keyword.value = it }, modifier = Modifier.weight(1f), singleLine = true,
                        placeholder = { Text("搜索歌曲", color = LabTextSecondary) },
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = LabTextPrimary, unfocusedTextColor = LabTextPrimary))
                    Spacer(Modifier.width(8.dp))
                    Text("搜索", color = Color.White, fontSize = 14.sp,
                        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(CenterPlayColor).clickable(enabled = keyword.value.isNotBlank()) {
                            searching.value = true
                            scope.launch {
                                results.value = withContext(Dispatchers.IO) {
                                    runCatching { MusicSourceService.searchMusic(keyword.value.trim()).list }.getOrDefault(emptyList())
                                }
                                searching.value = false
                            }
                        }.padding(horizontal = 16.dp, vertical = 10.dp))
                }
                if (searching.value) Text("搜索中…", color = LabTextSecondary, fontSize = 12.sp)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(results.value) { song ->
                        Column(
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(LabCard).clickable {
                                if (isPlaying.value) pause()
                                (if (isLeft) leftSong else rightSong).value = song
                                searchTarget.value = SearchTarget.None
                                scope.launch { loadPlayUrl(isLeft, leftLoading, rightLoading, song, currentQuality, leftUrl, rightUrl) }
                            }.padding(12.dp)
                        ) {
                            Text(song.name, color = LabTextPrimary, fontSize = 14.sp)
                            Text("${song.artist}  ·  ${song.source}", color = LabTextSecondary, fontSize = 11.sp)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun EarCard(ear: String, song: Song?, loading: Boolean, url: String, color: Color, onPick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LabCard).clickable { onPick() }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(44.dp).clip(CircleShape).background(color.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
            Icon(Icons.Filled.Hearing, null, modifier = Modifier.size(24.dp), tint = color)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(ear, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(song?.let { "${it.name} - ${it.artist}" } ?: "点击选择歌曲", color = LabTextPrimary, fontSize = 15.sp)
            if (loading) Text("加载中…", color = LabTextSecondary, fontSize = 11.sp)
            else if (song != null && url.isEmpty()) Text("无法获取播放地址", color = RightEarColor, fontSize = 11.sp)
        }
    }
}
