/*
 * Shows a bottom sheet for creating a playlist inside a focusable full-screen popup over a dimmed
 * scrim. The form fields live in remembered states that are passed to the sheet content. A picked
 * cover image is copied into the app cache so a local file path is available. Closing takes two
 * steps: handleDismiss hides the sheet so its exit animation plays, and an effect that watches
 * visibility calls onDismiss once that animation has had time to finish.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import kotlinx.coroutines.delay

/**
 * Shared palette colours for the sheet, visible within this module.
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
internal val DreamDanger = Color(0xFFE5484D)

@Composable
fun CreatePlaylistSheet(
    onDismiss: () -> Unit,
    onCreated: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each form field is held in a remembered state so it survives recomposition while the popup
    // stays open.
    val playlistType = remember { mutableStateOf("") }
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val coverUri = remember { mutableStateOf<Uri?>(null) }
    val coverLocalPath = remember { mutableStateOf("") }
    val coverUrl = remember { mutableStateOf("") }
    val coverPath = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }

    // Starts false so the first frame renders the sheet hidden and the enter animation runs when
    // the effect below sets it true.
    val visible = remember { mutableStateOf(false) }
    val dismissing = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) { visible.value = true }
    // Keyed on visibility, so it reruns on each change. It calls onDismiss only when the hide came
    // from handleDismiss, and waits 220 ms so the 200 ms exit fade has finished.
    LaunchedEffect(visible.value) {
        if (!visible.value && dismissing.value) {
            delay(220)
            onDismiss()
        }
    }

    val imagePicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        if (uri != null) {
            // The URI is kept even if the copy below fails, in which case coverLocalPath keeps its
            // previous value.
            coverUri.value = uri
            try {
                val input = context.contentResolver.openInputStream(uri) ?: return@rememberLauncherForActivityResult
                // The timestamp gives each pick its own cache file, for example
                // playlist_cover_1700000000000.jpg.
                val tempFile = java.io.File(context.cacheDir, "playlist_cover_${System.currentTimeMillis()}.jpg")
                // Both streams are closed by use, even when the copy throws.
                input.use { src -> tempFile.outputStream().use { src.copyTo(it) } }
                coverLocalPath.value = tempFile.absolutePath
            } catch (_: Exception) { }
        }
    }

    BackHandler(enabled = false) { handleDismiss(dismissing, visible) }

    // A back press goes through handleDismiss rather than straight to onDismiss, so the exit
    // animation still plays before the sheet is removed.
    Popup(
        alignment = Alignment.BottomCenter,
        onDismissRequest = { handleDismiss(dismissing, visible) },
        properties = PopupProperties(focusable = true, dismissOnBackPress = true, dismissOnClickOutside = false)
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.45f))
                // Tapping the scrim closes the sheet
                .pointerInput(Unit, PlaylistSheetTapHandler(dismissing, visible))
        ) {
            // On enter the sheet slides up from its full height on a spring with a 250 ms fade-in;
            // on exit it slides back down with a 200 ms fade-out.
            AnimatedVisibility(
                visible = visible.value,
                modifier = Modifier.align(Alignment.BottomCenter),
                enter = slideInVertically(spring(stiffness = 400f)) { it } + fadeIn(tween(250)),
                exit = slideOutVertically { it } + fadeOut(tween(200))
            ) {
                // The builder's result is invoked with this animation scope as its receiver.
                CreatePlaylistSheetAnimatedContent(
                    imagePicker = imagePicker,
                    context = context,
                    scope = scope,
                    onCreated = onCreated,
                    playlistType = playlistType,
                    name = name,
                    description = description,
                    coverUri = coverUri,
                    saving = saving,
                    coverLocalPath = coverLocalPath
                )(this)
            }
        }
    }
}

/**
 * Only the first call acts: it sets dismissing and hides the sheet. Later calls return at once, so
 * a repeated back press or tap does not restart the close.
 */
internal fun handleDismiss(dismissing: MutableState<Boolean>, visible: MutableState<Boolean>) {
    if (dismissing.value) return
    dismissing.value = true
    visible.value = false
}
