/*
 * Renders a card of search suggestions inside an animated visibility scope, showing at most six
 * entries from the shared tips state. Tapping an entry passes that tip, every injected state
 * holder and the permission launcher to doSearch. Any change to the screen's query, paging, source
 * or result state therefore goes through that one call. The class keeps no state of its own. It
 * only holds MutableState references owned by the caller, so whatever doSearch writes into them is
 * what the rest of the screen recomposes from.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/**
 * Carries the caller's state holders and platform handles so the composable body needs no
 * parameters. Because the body reads tipsState.value, it recomposes whenever the caller replaces
 * the tip list.
 */
class SearchScreenAnimatedContent(
    private val tipsState: MutableState<List<String>>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val audioPermission: String,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val searchQueryState: MutableState<String>,
    private val hasSearchedState: MutableState<Boolean>,
    private val showHistoryState: MutableState<Boolean>,
    private val isSearchingSongsState: MutableState<Boolean>,
    private val currentPageState: MutableState<Int>,
    private val searchHistoryState: MutableState<List<String>>,
    private val sourceEnabledState: MutableState<Boolean>,
    private val isLocalModeState: MutableState<Boolean>,
    private val songsState: MutableState<List<MusicSourceService.Song>>,
    private val totalCountState: MutableState<Int>,
    private val isEndState: MutableState<Boolean>,
    private val currentSourceState: MutableState<MusicSourceService.SourceType>
) {
    /**
     * Declared as an operator extension on AnimatedVisibilityScope so the instance can be called
     * like a lambda, as instance(), anywhere that scope is the receiver, such as an
     * AnimatedVisibility content block.
     */
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Clip comes before background in the chain, so the white-to-card gradient is cut to
            // the 18dp rounded corners instead of filling the full rectangle.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(18.dp))
                    .background(
                        Brush.verticalGradient(
                            listOf(
                                Color.White.copy(alpha = 0.88f),
                                DreamCard.copy(alpha = 0.82f)
                            )
                        )
                    )
                    .shadow(
                        elevation = 6.dp,
                        shape = RoundedCornerShape(18.dp),
                        ambientColor = DreamBorder.copy(alpha = 0.6f),
                        spotColor = DreamPink.copy(alpha = 0.18f)
                    )
                    .padding(vertical = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // take(6) caps the row count. A list of three yields three rows, and an empty list
                // yields no rows, leaving only the card's 4dp vertical padding.
                val tips = tipsState.value.take(6)

                // The remember keys cover context, scope, permission, launcher and tip, so a row's
                // click lambda is rebuilt only when one of them changes. The state holders are not
                // keys because they are constructor vals and stay fixed for this instance.
                tips.forEachIndexed { idx, tip ->
                    val onTipClick: () -> Unit = remember(context, scope, audioPermission, permissionLauncher, tip) {
                        {
                            // The tapped tip is the last argument, next to every state holder. How
                            // the query, history and results change is decided inside doSearch,
                            // not here.
                            doSearch(
                                context,
                                scope,
                                searchQueryState,
                                hasSearchedState,
                                showHistoryState,
                                tipsState,
                                isSearchingSongsState,
                                currentPageState,
                                searchHistoryState,
                                sourceEnabledState,
                                isLocalModeState,
                                audioPermission,
                                permissionLauncher,
                                songsState,
                                totalCountState,
                                isEndState,
                                currentSourceState,
                                tip
                            )
                        }
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(onClick = onTipClick)
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(
                            imageVector = Icons.Filled.Search,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = DreamTextMuted.copy(alpha = 0.7f)
                        )
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the text all width left after the icon and spacer. A
                        // long tip is then cut to one ellipsized line, while the first row's
                        // trailing marker keeps its own width at the right edge.
                        Text(
                            text = tip,
                            modifier = Modifier.weight(1f),
                            color = DreamText,
                            fontSize = 13.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                        // The first tip gets a marker
                        if (idx == 0) {
                            // The marker uses a smaller font than the tip text and is drawn only
                            // in the row at index 0.
                            Text(
                                text = "\uD83D\uDD25",
                                fontSize = 11.sp
                            )
                        }
                    }
                    // Dividers go only between rows. With three tips, indices 0 and 1 each get one
                    // and index 2 gets none, giving two dividers. A single tip gets none.
                    if (idx < tips.size - 1) {
                        HorizontalDivider(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            thickness = 0.5.dp,
                            color = DreamBorder.copy(alpha = 0.5f)
                        )
                    }
                }
            }
        }
    }
}
