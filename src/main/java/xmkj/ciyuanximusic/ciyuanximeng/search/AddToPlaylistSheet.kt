/*
 * Shows a bottom popup sheet that lets the user add a song to one of their playlists. It gathers
 * local playlists and, when allowed, cloud playlists into one list. Dismissal runs in two steps:
 * handleDismiss hides the sheet, and an effect calls onDismiss once the exit animation is done.
 * The visibility and dismissing flags are shared as State objects with the tap handler and the
 * sheet content, so every dismiss path uses the same flags.
 */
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
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * Shared internal colour palette, visible to other files in this module.
 */
internal val DreamWhite = Color(0xFFFFFFFF)
internal val DreamCard = Color(0xFFFBFBFD)
internal val DreamBorder = Color(0xFFE8E8F0)
internal val DreamPink = Color(0xFFFF8FA3)
internal val DreamPurple = Color(0xFFB58FFF)
internal val DreamBlue = Color(0xFF8FB8FF)
internal val DreamText = Color(0xFF3A3A4A)
internal val DreamTextLight = Color(0xFF8A8A9A)
internal val DreamTextMuted = Color(0xFFB0B0C0)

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
    val addingState = remember { mutableStateOf(false) }
    // Kept as State objects rather than only delegated, so that TapDismissHandler and the content
    // can read and change the same flags.
    val visibleState = remember { mutableStateOf(false) }
    var visible by visibleState
    val isDismissingState = remember { mutableStateOf(false) }
    var isDismissing by isDismissingState

    // Starts hidden and flips to true after the first composition, so AnimatedVisibility plays its
    // enter animation.
    LaunchedEffect(Unit) { visible = true }

    // Wait for the exit animation before actually dismissing
    LaunchedEffect(visible) {
        // The initial false value does not call onDismiss, because isDismissing is still false
        // then. The 220 ms wait outlasts the 200 ms exit fade.
        if (!visible && isDismissing) {
            delay(220)
            onDismiss()
        }
    }

    // Back press and the popup's dismiss request both come here. A second call while already
    // dismissing does nothing.
    fun handleDismiss() {
        if (!isDismissing) {
            isDismissing = true
            visible = false
        }
    }

    LaunchedEffect(Unit) {
        isLoading = true
        val allPlaylists = mutableListOf<UnifiedPlaylistItem>()
        // A failure reading local playlists is swallowed, and loading carries on with whatever was
        // added before the error.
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
                        isCloud = false,
                        cloudId = 0
                    )
                )
            }
        } catch (_: Exception) {}
        
        // Cloud playlists are skipped for local songs, when logged out, or when the user id is
        // empty. A failed cloud result is ignored without a message.
        if (!isLocalSong && UserSession.isLoggedIn) {
            val ciyuanxiId = UserSession.ciyuanxiId
            if (ciyuanxiId.isNotEmpty()) {
                val result = PlaylistApi.getPlaylists(ciyuanxiId)
                if (result.isSuccess) {
                    result.getOrThrow().forEach { pl ->
                        allPlaylists.add(
                            UnifiedPlaylistItem(
                                id = "cloud_${pl.id}",
                                name = pl.name,
                                description = pl.description,
                                coverUrl = pl.coverUrl,
                                songCount = pl.songCount,
                                isCloud = true,
                                cloudId = pl.id
                            )
                        )
                    }
                }
            }
        }
        
        // Assigned once after both sources finish, so the list appears in a single update together
        // with the end of loading.
        playlists = allPlaylists
        isLoading = false
    }

    BackHandler {
        handleDismiss()
    }

    Popup(
        alignment = Alignment.BottomCenter,
        onDismissRequest = { handleDismiss() },
        properties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = false)
    ) {
        // Full-screen dim backdrop. Taps on it go to TapDismissHandler, since
        // dismissOnClickOutside is off.
        Box(
            modifier = Modifier.fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                .pointerInput(Unit, TapDismissHandler(isDismissingState, visibleState))
        ) {
            // The enter slide starts one full sheet height below and uses a spring. The exit
            // slides back down over the default duration.
            AnimatedVisibility(
                visible = visible,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(animationSpec = spring(stiffness = 400f)) { it } + fadeIn(animationSpec = tween(250)),
                exit = slideOutVertically { it } + fadeOut(animationSpec = tween(200))
            ) {
                AddToPlaylistSheetContent(song, isLoading, playlists, scope, context, onAdded, addingState, isDismissingState, visibleState)
            }
        }
    }
}
