/*
 * A bottom sheet composable that lists the user's playlists and, when one is tapped, adds the
 * whole given song batch to it. On first composition it collects local playlists, then cloud
 * playlists fetched on the IO dispatcher, and merges them into one list of UnifiedPlaylistItem.
 * Cloud playlists are skipped when isLocalSong is set or nobody is logged in. Visibility and
 * dismissal live in shared state: handleDismiss hides the sheet, and an effect calls onDismiss 220
 * ms later. Each row builds its click action from AddSongsClickHandler, passing it the playlist,
 * the songs and the adding, dismissing and visible states.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * 【批量版】添加歌曲到歌单。
 *   - 列表显示所有可选歌单（本地 + 云端；本地歌曲只显示本地歌单）
 *   - 点击歌单 = 一次性把当前 songs 列表全部加入并关闭
 */
@Composable
fun AddToPlaylistBatchSheet(
    songs: List<MusicSourceService.Song>,
    onDismiss: () -> Unit,
    onAdded: (String) -> Unit,
    isLocalSong: Boolean = false
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val playlists = remember { mutableStateListOf<UnifiedPlaylistItem>() }
    var loading by remember { mutableStateOf(true) }
    // Kept as a State object, not only a delegate, so AddSongsClickHandler can read and set it;
    // adding reads the same state to disable both dismiss controls while it is true.
    val addingState = remember { mutableStateOf(false) }
    val adding by addingState
    // Held as State objects for the same reason as addingState, so the click handler shares
    // visibility and dismissal with this sheet.
    val visibleState = remember { mutableStateOf(false) }
    var visible by visibleState
    val dismissingState = remember { mutableStateOf(false) }
    var dismissing by dismissingState

    // The scrim alpha switches between 0.45 and 0 with visible; nothing here animates between the
    // two values.
    val animTargetAlpha = if (visible) 0.45f else 0f
    fun handleDismiss() {
        // Only the first call does anything, so repeated taps on the scrim or close icon start a
        // single dismissal.
        if (dismissing) return
        dismissing = true
        visible = false
    }

    // visible starts false and flips to true after the first composition, so the scrim appears
    // only once the sheet is shown.
    LaunchedEffect(Unit) { visible = true }
    // Runs on every change of visible, but acts only when the sheet was hidden by a dismissal. The
    // initial false value has dismissing false and never triggers onDismiss; after handleDismiss
    // it waits 220 ms before calling onDismiss.
    LaunchedEffect(visible) {
        if (!visible && dismissing) {
            delay(220)
            onDismiss()
        }
    }

    // Loading runs once per sheet. Any failure leaves the list empty, and the finally block always
    // clears loading so the spinner never stays.
    LaunchedEffect(Unit) {
        try {
            val list = mutableListOf<UnifiedPlaylistItem>()
            // Errors from the local manager are swallowed so the cloud playlists can still load.
            try {
                LocalPlaylistManager.getAllPlaylists().forEach { p ->
                    list.add(UnifiedPlaylistItem(p.id, p.name, p.description, p.coverLocalPath, p.songs.size, false, 0))
                }
            } catch (_: Exception) {}
            // A local song can only go into a local playlist, so the cloud fetch is skipped for
            // it.
            if (!isLocalSong && UserSession.isLoggedIn) {
                val userId = UserSession.ciyuanxiId
                // An empty user id skips the network call entirely.
                if (userId.isNotEmpty()) {
                    val cloudResult = withContext(Dispatchers.IO) { CloudPlaylistsFetcher(userId).fetch() }
                    // A failed Result yields null here, so cloud playlists are silently left out.
                    // Their ids are prefixed to stay apart from local ids, while the numeric id is
                    // kept as the last field; for example cloud playlist 42 becomes "cloud_42".
                    cloudResult.getOrNull()?.forEach { p ->
                        list.add(UnifiedPlaylistItem("cloud_${p.id}", p.name, p.description, p.coverUrl, p.songCount, true, p.id))
                    }
                }
            }
            // The list is built off to the side and swapped in as one step, so the UI never shows
            // a half-filled list.
            playlists.clear()
            playlists.addAll(list)
        } catch (_: Exception) {
        } finally { loading = false }
    }

    // A fixed sheet height, used as dp below.
    val heightPx = 420

    // The full-screen dimmed area closes the sheet when tapped, except while songs are being
    // added.
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = animTargetAlpha))
            .clickable(enabled = !adding) { handleDismiss() }
    ) {
        // The empty clickable on the panel consumes taps so they never reach the scrim behind it
        // and dismiss the sheet.
        Column(
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(heightPx.dp)
                .clip(RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp)).background(Color.White)
                .clickable {}
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("加入歌单（${songs.size} 首歌曲）", color = DreamText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.Close, "关闭", tint = DreamTextLight, modifier = Modifier.size(22.dp).clip(RoundedCornerShape(11.dp)).clickable(enabled = !adding) { handleDismiss() })
            }

            // Exactly one of three states shows: a spinner while loading, a hint when no playlists
            // were found, or the list.
            if (loading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(modifier = Modifier.size(28.dp), color = DreamPink, strokeWidth = 2.dp)
                }
            } else if (playlists.isEmpty()) {
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
                    Text("还没有歌单呢~", color = DreamText, fontSize = 14.sp)
                    Spacer(Modifier.height(6.dp))
                    Text("先去「我的」创建一个吧", color = DreamTextMuted, fontSize = 11.sp)
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    items(playlists) { pl ->
                        val shape = RoundedCornerShape(18.dp)
                        val isCloud = pl.isCloud

                        // Each tap delegates the whole add to AddSongsClickHandler, which receives
                        // the shared states so it can mark adding and close the sheet itself.
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .padding(horizontal = 14.dp)
                                .clip(shape).background(DreamCard)
                                .clickable(onClick = AddSongsClickHandler(scope, addingState, pl, songs, context, onAdded, dismissingState, visibleState))
                                .padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The tile tint tells cloud playlists (purple) apart from local ones
                            // (pink) even when a cover image covers it.
                            Box(
                                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp))
                                    .background(if (isCloud) DreamPurple.copy(alpha = 0.2f) else DreamPink.copy(alpha = 0.2f)),
                                contentAlignment = Alignment.Center
                            ) {
                                // A null or empty cover falls back to an emoji chosen by the
                                // playlist's origin.
                                if (!pl.coverUrl.isNullOrEmpty()) {
                                    AsyncImage(model = pl.coverUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                                } else {
                                    Text(if (isCloud) "☁️" else "🎵", fontSize = 20.sp)
                                }
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(pl.name, color = DreamText, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                                    // The small badge marks cloud playlists next to the name.
                                    if (isCloud) {
                                        Spacer(Modifier.width(4.dp))
                                        Box(Modifier.clip(RoundedCornerShape(4.dp)).background(DreamPurple).padding(horizontal = 4.dp, vertical = 1.dp)) {
                                            Text("云", color = Color.White, fontSize = 8.sp)
                                        }
                                    }
                                }
                                Spacer(Modifier.height(3.dp))
                                // This shows the count captured when the list loaded; it is not
                                // refreshed after songs are added.
                                Text("${pl.songCount} 首", color = DreamTextLight, fontSize = 12.sp)
                            }
                            Icon(Icons.Filled.ChevronRight, null, tint = DreamTextMuted, modifier = Modifier.size(20.dp))
                        }
                    }
                }
            }
        }
    }
}
