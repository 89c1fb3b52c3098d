/*
 * Shows a create-room form as a bottom sheet over a dimmed full-screen scrim and keeps the form's
 * state in Compose state holders that the body composable reads and writes. Tapping the scrim or
 * pressing back calls onDismiss. The image picker stores the chosen URI string as the cover. Any
 * message written to the toast holder appears centred above the sheet and clears itself after 1800
 * ms.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// 粉紫配色

val DreamWhite = Color.White
val DreamCard = Color(0xFFFBFBFD)
private val DreamBorder = Color(0xFFE8E8F0)
val DreamPink = Color(0xFFFF8FA3)
val DreamPurple = Color(0xFFB58FFF)
val DreamText = Color(0xFF3A3A4A)
val DreamTextLight = Color(0xFF8A8A9A)

/**
 * 创建房间，作为底部面板出现。
 */
@Composable
fun CreateRoomSheet(
    onDismiss: () -> Unit,
    onCreated: (String) -> Unit,
) {
    // The scope belongs to this composition, so coroutines launched in it are cancelled once the
    // sheet leaves composition.
    val scope = rememberCoroutineScope()
    val appContext = LocalContext.current
    // These holders survive recomposition but reset whenever the sheet is removed and shown again.
    // They are handed over as MutableState objects so that writes from the body land here.
    val title = remember { mutableStateOf("") }
    val notice = remember { mutableStateOf("") }
    val coverPath = remember { mutableStateOf("") }
    val creating = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }

    // GetContent gives back null when the user cancels, and that leaves any earlier cover
    // unchanged.
    val pickLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // 保存选中图片的 URI
            coverPath.value = uri.toString()
        }
    }

    // The effect is keyed on the message itself. Setting a different message cancels the pending
    // delay and restarts the 1800 ms timer. Setting the same string again does not restart it.
    LaunchedEffect(toast.value) {
        if (toast.value != null) {
            delay(1800)
            toast.value = null
        }
    }

    // Intercepts the system back press so it closes the sheet instead of going to the enclosing
    // screen.
    BackHandler(onBack = onDismiss)

    // This scrim covers the whole screen at 45% black. Its ripple-free click handler means a tap
    // anywhere outside the sheet dismisses it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .fillMaxHeight()
            .background(Color.Black.copy(alpha = 0.45f))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // Because visible is constant, this wrapper only positions the sheet at the bottom centre.
        // The sheet is never hidden through it.
        AnimatedVisibility(
            visible = true,
            modifier = Modifier.align(Alignment.BottomCenter),
            enter = slideInVertically(initialOffsetY = { it }) + fadeIn(),
            exit = slideOutVertically(targetOffsetY = { it }) + fadeOut()
        ) {
            // The empty click handler consumes taps on the sheet, so they never reach the scrim's
            // onDismiss. imePadding lifts the sheet above the keyboard, and its height stays
            // between 420 and 560 dp.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 420.dp, max = 560.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {}
                    .imePadding(),
                shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
                color = DreamWhite
            ) {
                // The full form (cover, title, notice, create) fills the sheet.
                CreateRoomSheetBody(pickLauncher, scope, appContext, onCreated, onDismiss, coverPath, title, notice, creating, toast)
            }
        }
        // The message is copied into a local so the null check smart-casts. The overlay is
        // declared after the sheet, so it draws on top of it.
        val message = toast.value
        if (message != null) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center
            ) {
                // The 0xCC alpha makes the toast background about 80% opaque black.
                Surface(
                    modifier = Modifier.padding(horizontal = 40.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xCC000000)
                ) {
                    Text(
                        message,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Color.White,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}
