/*
 * Renders the body of the bottom sheet for adding one song to a playlist. It draws a fixed 420dp
 * rounded panel with a handle, a title, the song's name and artist, and a divider, then shows one
 * of three states: a spinner, an empty placeholder, or a lazy list with one AddToPlaylistItem per
 * playlist. The function holds no add logic itself. The coroutine scope, context, callback and the
 * three caller-owned MutableState flags (adding, dismissing, visible) are passed unchanged to
 * every row, so all rows read and write the same state.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * 加入歌单底部弹窗内容
 */
@Composable
internal fun AddToPlaylistSheetContent(
    song: MusicSourceService.Song,
    loading: Boolean,
    playlists: List<UnifiedPlaylistItem>,
    coroutineScope: CoroutineScope,
    context: Context,
    onAdded: (String) -> Unit,
    adding: MutableState<Boolean>,
    dismissing: MutableState<Boolean>,
    visible: MutableState<Boolean>
) {
    // Remembered so the same interaction source survives recomposition; with indication = null
    // below, taps on the sheet produce no ripple.
    val sheetInteractionSource = remember { MutableInteractionSource() }
    // The empty clickable handler consumes taps that land anywhere on the sheet, so they are not
    // delivered to composables underneath it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .height(420.dp)
            .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
            .background(DreamWhite)
            .clickable(interactionSource = sheetInteractionSource, indication = null) { },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Small rounded bar centred at the top of the sheet, drawn as the drag handle.
        Box(
            modifier = Modifier
                .width(36.dp)
                .height(4.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(DreamBorder)
                .align(Alignment.CenterHorizontally)
                .padding(top = 10.dp)
        )

        // Gap between the handle and the title.
        Spacer(modifier = Modifier.height(14.dp))

        Text(
            text = "添加到歌单",
            color = DreamText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(bottom = 4.dp)
        )

        // Subtitle joins name and artist with " - " on a single line. A long pair is cut with an
        // ellipsis, and the 24dp side padding keeps it clear of the rounded edges.
        Text(
            text = "${song.name} - ${song.artist}",
            color = DreamTextLight,
            fontSize = 11.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .padding(horizontal = 24.dp)
        )

        // Thin divider separating the header from the playlist area, inset 16dp at the sides.
        HorizontalDivider(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
            color = DreamBorder,
            thickness = 0.5.dp
        )

        // Fills whatever height remains in the 420dp column after the header, so every state below
        // is laid out in the same region.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Branch order matters. Loading is tested first, so while loading an empty list still
            // shows the spinner rather than the empty message.
            when {
                loading -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            color = DreamPink,
                            modifier = Modifier.size(28.dp)
                        )
                    }
                }
                // Reached only when loading is false and there are zero playlists.
                playlists.isEmpty() -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.Top
                        ) {
                            // Large muted note icon above two lines of hint text. Its content
                            // description is null, so it is treated as decorative.
                            Icon(
                                IconsEx.MusicNote(),
                                contentDescription = null,
                                tint = DreamTextMuted,
                                modifier = Modifier.size(48.dp)
                            )
                            Spacer(modifier = Modifier.height(8.dp))
                            Text(
                                text = "还没有歌单~",
                                color = DreamTextLight,
                                fontSize = 13.sp
                            )
                            Text(
                                text = "先去「我的」创建一个吧",
                                color = DreamTextMuted,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
                else -> {
                    // Rows are spaced 6dp apart, and the 12dp bottom content padding keeps the
                    // last row off the sheet's lower edge.
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(bottom = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Each row receives isAdding as the current adding.value read here, plus
                        // the adding state itself so it can change the flag. Because a single flag
                        // is shared, an add started from one row is seen by every row.
                        items(playlists) { playlist ->
                            AddToPlaylistItem(
                                playlist = playlist,
                                isAdding = adding.value,
                                coroutineScope = coroutineScope,
                                song = song,
                                context = context,
                                onAdded = onAdded,
                                adding = adding,
                                dismissing = dismissing,
                                visible = visible
                            )
                        }
                    }
                }
            }
        }
    }
}
