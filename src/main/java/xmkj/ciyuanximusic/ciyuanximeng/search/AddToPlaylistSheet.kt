package xmkj.ciyuanximusic.ciyuanximeng.search

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import coil3.compose.AsyncImage
import coil3.request.CachePolicy
import coil3.request.ImageRequest
import coil3.request.crossfade
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

private val DreamWhite = Color(0xFFFFFFFF)
private val DreamCard = Color(0xFFFBFBFD)
private val DreamBorder = Color(0xFFE8E8F0)
private val DreamPink = Color(0xFFFF8FA3)
private val DreamPurple = Color(0xFFB58FFF)
private val DreamBlue = Color(0xFF8FB8FF)
private val DreamText = Color(0xFF3A3A4A)
private val DreamTextLight = Color(0xFF8A8A9A)
private val DreamTextMuted = Color(0xFFB0B0C0)

@Composable
fun AddToPlaylistSheet(
    song: MusicSourceService.Song,
    onDismiss: () -> Unit,
    onAdded: (String) -> Unit,
    isLocalSong: Boolean = false
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var isLoading by remember { mutableStateOf(true) }
    var playlists by remember { mutableStateOf<List<UnifiedPlaylistItem>>(emptyList()) }
    var isAdding by remember { mutableStateOf(false) }
    var visible by remember { mutableStateOf(false) }
    var isDismissing by remember { mutableStateOf(false) }

    // visible starts false and is set true after the first composition, so AnimatedVisibility
    // plays the enter transition instead of appearing already shown.
    LaunchedEffect(Unit) { visible = true }

    // Wait for the exit animation before actually dismissing
    LaunchedEffect(visible) {
        // The isDismissing check stops the first composition, where visible is still false, from
        // dismissing the sheet at once.
        if (!visible && isDismissing) {
            // Both the 200 ms fade and the spring slide must finish before onDismiss removes the
            // popup. The 20 ms margin keeps the sheet from vanishing mid-animation.
            delay(220)
            onDismiss()
        }
    }

    fun handleDismiss() {
        // The scrim, close icon, back key and a successful add all call this. The guard makes
        // repeat calls do nothing, so the exit animation starts and onDismiss fires only once.
        if (!isDismissing) {
            isDismissing = true
            visible = false
        }
    }

    LaunchedEffect(Unit) {
        isLoading = true
        val allPlaylists = mutableListOf<UnifiedPlaylistItem>()
        // If reading local playlists throws, the error is swallowed, and the list continues with
        // the cloud playlists alone, if any.
        try {
            val localPlaylists = LocalPlaylistManager.getAllPlaylists()
            localPlaylists.forEach { pl ->
                allPlaylists.add(
                    UnifiedPlaylistItem(
                        id = pl.id,
                        name = pl.name,
                        description = pl.description,
                        coverUrl = pl.coverLocalPath,
                        songCount = pl.songs.size,
                        isOnline = false,
                        originalId = 0
                    )
                )
            }
        } catch (_: Exception) {}
        
        // Cloud playlists are offered only for non-local songs with a logged-in user and a
        // non-empty id. A failed request is skipped silently, leaving only the local playlists.
        if (!isLocalSong && UserSession.isLoggedIn) {
            val ciyuanxiId = UserSession.ciyuanxiId
            if (ciyuanxiId.isNotEmpty()) {
                val result = PlaylistApi.getPlaylists(ciyuanxiId)
                if (result.isSuccess) {
                    // Cloud ids get a "cloud_" prefix so they can't collide with local ids, which
                    // matters because id is the LazyColumn key. originalId keeps the raw id for
                    // PlaylistApi calls.
                    result.getOrThrow().forEach { pl ->
                        allPlaylists.add(
                            UnifiedPlaylistItem(
                                id = "cloud_${pl.id}",
                                name = pl.name,
                                description = pl.description,
                                coverUrl = pl.coverUrl,
                                songCount = pl.songCount,
                                isOnline = true,
                                originalId = pl.id
                            )
                        )
                    }
                }
            }
        }
        
        // The list is published once, after both sources are read, with local playlists first and
        // cloud playlists after.
        playlists = allPlaylists
        isLoading = false
    }

    BackHandler {
        handleDismiss()
    }

    Popup(
        alignment = Alignment.BottomCenter,
        onDismissRequest = { handleDismiss() },
        properties = PopupProperties(focusable = true, dismissOnBackPress = false, dismissOnClickOutside = false)
    ) {
        // The scrim covers the whole popup, so a tap anywhere outside the sheet dismisses it.
        Box(
            modifier = Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .pointerInput(Unit) { detectTapGestures { handleDismiss() } }
        ) {
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(animationSpec = spring(stiffness = 400f)) { it } + fadeIn(animationSpec = tween(250)),
                exit = slideOutVertically { it } + fadeOut(animationSpec = tween(200))
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(DreamWhite, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                        .padding(bottom = 24.dp)
                        .pointerInput(Unit) { detectTapGestures { } }
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(DreamCard, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                            .padding(16.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text("添加到歌单", color = DreamText, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        Icon(
                            imageVector = Icons.Default.Close, contentDescription = "关闭",
                            tint = DreamTextLight, modifier = Modifier.size(20.dp).pointerInput(Unit) { detectTapGestures { handleDismiss() } }
                        )
                    }
                    
                    if (isLoading) {
                        Box(
                            modifier = Modifier.fillMaxWidth().height(200.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(color = DreamPurple, strokeWidth = 2.5.dp, modifier = Modifier.size(32.dp))
                        }
                    } else if (playlists.isEmpty()) {
                        Column(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 60.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Icon(Icons.Default.PlaylistAdd, null, tint = DreamBlue, modifier = Modifier.size(48.dp))
                            Spacer(Modifier.height(12.dp))
                            Text("还没有歌单", color = DreamTextMuted, fontSize = 13.sp)
                        }
                    } else {
                        LazyColumn(modifier = Modifier.fillMaxWidth().heightIn(max = 450.dp)) {
                            items(playlists, key = { it.id }) { pl ->
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .pointerInput(pl.id, isAdding) {
                                            detectTapGestures {
                                                // isAdding is shared by all rows, so only one add
                                                // can run at a time. After a success it stays true
                                                // until the sheet is gone, which blocks a second
                                                // add. After a failure it resets so the user can
                                                // retry.
                                                if (!isAdding) {
                                                    isAdding = true
                                                    scope.launch {
                                                        if (pl.isOnline) {
                                                            // The batch add API gets a one-element list holding
                                                            // just this song.
                                                            PlaylistApi.addSongsToPlaylist(pl.originalId, listOf(song.id), context)
                                                                .onSuccess { msg -> onAdded(msg); handleDismiss() }
                                                                .onFailure { e -> onAdded(e.message ?: "添加失败"); isAdding = false }
                                                        } else {
                                                            // The search result is copied field by field into a
                                                            // LocalSong, which is the form the local playlist
                                                            // store takes.
                                                            val localSong = xmkj.ciyuanximusic.ciyuanximeng.util.LocalSong(
                                                                id = song.id,
                                                                name = song.name,
                                                                singer = song.singer,
                                                                album = song.album,
                                                                coverUrl = song.coverUrl,
                                                                duration = song.duration,
                                                                sourceId = song.sourceId
                                                            )
                                                            // onAdded receives either the success message or the
                                                            // error text, falling back to "添加失败" when the
                                                            // exception has no message.
                                                            LocalPlaylistManager.addSongToLocalPlaylist(context, pl.id, localSong)
                                                                .onSuccess { msg -> onAdded(msg); handleDismiss() }
                                                                .onFailure { e -> onAdded(e.message ?: "添加失败"); isAdding = false }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Box(Modifier.size(50.dp).clip(RoundedCornerShape(8.dp)).background(DreamBlue.copy(alpha = 0.1f)), contentAlignment = Alignment.Center) {
                                        if (pl.coverUrl.isNullOrEmpty()) {
                                            Icon(Icons.Default.QueueMusic, null, tint = DreamBlue, modifier = Modifier.size(20.dp))
                                        } else {
                                            val cover = if (pl.coverUrl.startsWith("file://")) java.io.File(pl.coverUrl.removePrefix("file://")) else null
                                            // Local covers may be rewritten in place, so skip the memory cache for them
                                            val req = remember(pl.coverUrl, cover?.lastModified()) { 
                                                ImageRequest.Builder(context).apply {
                                                    if (cover != null) data(cover).memoryCachePolicy(CachePolicy.DISABLED) else data(pl.coverUrl)
                                                }.crossfade(true).build() 
                                            }
                                            AsyncImage(req, null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                                        }
                                    }
                                    Spacer(Modifier.width(10.dp))
                                    Column(Modifier.weight(1f)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Text(pl.name, color = DreamText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                            if (pl.isOnline) {
                                                Spacer(Modifier.width(4.dp))
                                                Text("云", color = DreamPink, fontSize = 9.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(DreamPink.copy(alpha = 0.15f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp, vertical = 1.dp))
                                            }
                                        }
                                        // This count comes from when the sheet loaded and is not
                                        // refreshed after an add.
                                        Text("${pl.songCount} 首", color = DreamTextMuted, fontSize = 11.sp)
                                    }
                                    // Because isAdding is not per row, every row shows the spinner
                                    // while any add is running.
                                    if (isAdding) {
                                        CircularProgressIndicator(color = DreamPurple, strokeWidth = 2.dp, modifier = Modifier.size(18.dp))
                                    } else {
                                        Icon(Icons.Default.Add, null, tint = DreamPurple, modifier = Modifier.size(18.dp))
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
