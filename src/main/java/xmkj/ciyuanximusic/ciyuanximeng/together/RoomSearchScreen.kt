/*
 * Shows a bottom sheet over a dimmed backdrop for searching songs to add to a room, and draws a
 * transient toast above it. RoomSearchSheet owns the sheet's state (keyword, loading flag,
 * results, source, toast text, in-flight add ids) and hands the same MutableState objects to
 * RoomSearchSheetContent, so any writes made through them recompose this sheet. doSearch runs a
 * search in the sheet's coroutine scope and writes results back into that state. SongRow draws one
 * result with an add button that shows a spinner while its add is pending.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

/**
 * Background of the 40 dp cover box, visible whenever a song has no cover URL.
 */
private val DreamBorder = Color(0xFFE8E8F0)

@Composable
fun RoomSearchSheet(
    roomId: String,
    onDismiss: () -> Unit
) {
    val scope = rememberCoroutineScope()
    // Read once on first composition; a later change to the session id is not picked up while the
    // sheet stays composed.
    val myCid = remember { UserSession.ciyuanxiId }
    val screenInfo = rememberScreenInfo()

    val keyword = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val songs = remember { mutableStateOf<List<MusicSourceService.Song>>(emptyList()) }
    val currentSource = remember { mutableStateOf(MusicSourceService.SourceType.KG) }
    val toast = remember { mutableStateOf<String?>(null) }
    // Snapshot list, so adding or removing an id recomposes rows that check it.
    val addingIds = remember { mutableStateListOf<String>() }

    // Keyed on the message, so each new text restarts the 1.5 s timer, and clearing it to null
    // ends the effect without another delay.
    LaunchedEffect(toast.value) { if (toast.value != null) { delay(1500); toast.value = null } }

    BackHandler(onBack = onDismiss)

    // Tapping the dimmed area outside the sheet dismisses, with no ripple.
    Box(
        modifier = Modifier
            .fillMaxWidth().fillMaxHeight()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { onDismiss() },
        contentAlignment = Alignment.TopStart
    ) {
        AnimatedVisibility(
            visible = true,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically { it } + fadeIn(),
            exit = slideOutVertically { it } + fadeOut()
        ) {
            // The no-op clickable consumes taps inside the sheet so they never reach the
            // backdrop's dismiss handler; imePadding lifts the 78%-height sheet above the
            // keyboard.
            Surface(
                modifier = Modifier.fillMaxWidth().contentMaxWidth(screenInfo.contentMaxWidth).fillMaxHeight(0.78f)
                    .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { }
                    .imePadding(),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                color = DreamWhite
            ) {
                // RoomSearchSheetContent returns a composable lambda, which is invoked right away
                // here.
                RoomSearchSheetContent(
                    scope = scope,
                    onDismiss = onDismiss,
                    keyword = keyword,
                    searching = searching,
                    currentSource = currentSource,
                    songs = songs,
                    toast = toast,
                    roomId = roomId,
                    addingIds = addingIds,
                    myCid = myCid
                )()
            }
        }
        // Drawn after the sheet inside the same Box, so the toast sits on top of it.
        toast.value?.let {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Surface(modifier = Modifier.padding(horizontal = 40.dp), shape = RoundedCornerShape(10.dp), color = Color(0xCC000000)) {
                    Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp), color = Color.White, fontSize = 13.sp)
                }
            }
        }
    }
}

/** The newest room search's number: an older search's answer that lands after it is dropped. */
private var searchSeq = 0

/**
 * Does nothing for a blank keyword, leaving the current results and loading flag as they were.
 */
internal fun doSearch(
    scope: CoroutineScope,
    keyword: MutableState<String>,
    searching: MutableState<Boolean>,
    currentSource: MutableState<MusicSourceService.SourceType>,
    songs: MutableState<List<MusicSourceService.Song>>,
    toast: MutableState<String?>
) {
    if (keyword.value.isBlank()) return
    // Numbering each call lets a late reply be recognised. Example: search A gets 1 and search B
    // gets 2; if A returns after B started, 1 != 2, so A's list is dropped and its finally leaves
    // the spinner on for B.
    val seq = ++searchSeq
    scope.launch {
        searching.value = true
        try {
            // The keyword is read when the coroutine runs and trimmed; the request asks for page 1
            // with 30 results from the selected source.
            val found = MusicSourceService.searchMusic(keyword.value.trim(), 1, 30, currentSource.value).list
            if (seq == searchSeq) songs.value = found
        } catch (_: Exception) { toast.value = "搜索失败"; songs.value = emptyList() }
        finally { if (seq == searchSeq) searching.value = false }
    }
}

/**
 * The add button stays disabled while isAdding is true, so repeated taps don't fire onAdd again.
 */
@Composable
private fun SongRow(song: MusicSourceService.Song, isAdding: Boolean, onAdd: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(DreamCard).padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(40.dp).clip(RoundedCornerShape(6.dp)).background(DreamBorder), contentAlignment = Alignment.Center) {
            // An empty cover URL shows a note glyph instead of loading an image.
            if (song.coverUrl.isNotEmpty()) {
                AsyncImage(song.coverUrl, null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else { Text("♪", color = DreamTextLight, fontSize = 16.sp) }
        }
        Spacer(Modifier.width(8.dp))
        // Weight 1f gives the text all width left after the cover and button, and single-line
        // ellipsis keeps long names from pushing the button off the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(song.name, color = DreamText, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(2.dp))
            // Artist and source label joined by a spaced dot.
            Text("${song.artist}  ·  ${song.source}", color = DreamTextLight, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Button(
            onClick = onAdd, enabled = !isAdding,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DreamPink),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp)
        ) {
            // A 12 dp spinner replaces the label while the add is pending, keeping the button
            // about the same size.
            if (isAdding) { CircularProgressIndicator(modifier = Modifier.size(12.dp), color = DreamWhite, strokeWidth = 2.dp) }
            else { Text("点歌", color = DreamWhite, fontSize = 11.sp, fontWeight = FontWeight.Medium) }
        }
    }
}
