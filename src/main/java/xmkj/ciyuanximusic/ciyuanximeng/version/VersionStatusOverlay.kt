/*
 * Shows a full-screen overlay whose content depends on the status in an AppApiService.VersionInfo,
 * and blocks touches to whatever lies behind it. VersionStatusOverlay keeps the download progress,
 * busy flag and error text as remembered state. It passes their current values to UpdateScreen for
 * display. It passes the state holders themselves to the download functions, so those functions
 * can update the UI from a coroutine. A LaunchedEffect pauses MusicPlayer for the blocking
 * statuses and ends the process on CRASH. installApk sends a downloaded file to an activity that
 * handles the APK MIME type.
 */
package xmkj.ciyuanximusic.ciyuanximeng.version

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService

/**
 * Colors shared by the screens below; the overlay and card backgrounds use inline colors instead.
 */
private val DreamPink = Color(0xFFFF8FA3)
private val DreamText = Color(0xFF3A3A4A)
private val DreamTextMuted = Color(0xFFB0B0C0)

@Composable
fun VersionStatusOverlay(
    versionInfo: AppApiService.VersionInfo,
    onDismiss: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Each state object is kept in its own val so the object can be handed to the download
    // functions, while the delegated var beside it reads the value during composition.
    val downloadProgressState = remember { mutableIntStateOf(0) }
    var downloadProgress by downloadProgressState
    val isDownloadingState = remember { mutableStateOf(false) }
    var isDownloading by isDownloadingState
    val downloadErrorState = remember { mutableStateOf("") }
    var downloadError by downloadErrorState

    // Keying on the status makes the effect run on first composition and again only when the
    // status value changes, not on every recomposition.
    LaunchedEffect(versionInfo.status) {
        if (versionInfo.status == AppApiService.VersionStatus.DISABLED ||
            versionInfo.status == AppApiService.VersionStatus.CRASH ||
            versionInfo.status == AppApiService.VersionStatus.FORCE_UPDATE ||
            versionInfo.status == AppApiService.VersionStatus.GROUP_UPDATE
        ) {
            // Playback is paused for these four statuses only; a plain UPDATE leaves music
            // playing.
            MusicPlayer.pause()
        }
        // finish() runs only if the context is an Activity, but killProcess ends the app either
        // way, which is why the CRASH branch of the when below draws nothing.
        if (versionInfo.status == AppApiService.VersionStatus.CRASH) {
            (context as? Activity)?.finish()
            android.os.Process.killProcess(android.os.Process.myPid())
        }
    }

    // Swallows clicks so nothing behind the overlay can be touched
    val interactionSource = remember { MutableInteractionSource() }

    // The 0.95 alpha dims rather than hides the content behind, and the no-indication clickable
    // consumes taps without a ripple.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF1A1A2E).copy(alpha = 0.95f))
            .clickable(interactionSource = interactionSource, indication = null) {},
        contentAlignment = Alignment.Center
    ) {
        // UPDATE and FORCE_UPDATE share UpdateScreen, and only UPDATE wires onClose to onDismiss,
        // so a forced update has no close control. Any other status shows just the dimmed,
        // touch-blocking background.
        when (versionInfo.status) {
            AppApiService.VersionStatus.DISABLED -> DisabledScreen(versionInfo)
            AppApiService.VersionStatus.GROUP_UPDATE -> GroupUpdateScreen(versionInfo)
            AppApiService.VersionStatus.CRASH -> {
                // CRASH 状态由 LaunchedEffect 处理
            }
            AppApiService.VersionStatus.FORCE_UPDATE -> {
                UpdateScreen(
                    versionInfo = versionInfo,
                    isForce = true,
                    downloadProgress = downloadProgress,
                    isDownloading = isDownloading,
                    downloadError = downloadError,
                    onDownload = {
                        scope.launch {
                            // The coroutine comes from rememberCoroutineScope, so it is cancelled
                            // if this overlay leaves composition while the download is running.
                            downloadForcedUpdate(context, isDownloadingState, downloadErrorState, downloadProgressState)
                        }
                    }
                )
            }
            AppApiService.VersionStatus.UPDATE -> {
                UpdateScreen(
                    versionInfo = versionInfo,
                    isForce = false,
                    downloadProgress = downloadProgress,
                    isDownloading = isDownloading,
                    downloadError = downloadError,
                    onDownload = {
                        scope.launch {
                            // Same state holders as the forced path, so both branches feed one
                            // progress bar and one error line.
                            downloadUpdate(context, isDownloadingState, downloadErrorState, downloadProgressState)
                        }
                    },
                    onClose = onDismiss
                )
            }
            else -> {}
        }
    }
}

/**
 * Shows a fixed heading, the server message or a fallback, and one button that closes the current
 * activity.
 */
@Composable
private fun DisabledScreen(versionInfo: AppApiService.VersionInfo) {
    val context = LocalContext.current
    Column(
        modifier = Modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("\u26A0\uFE0F", fontSize = 64.sp, modifier = Modifier.padding(bottom = 24.dp))
        Text(
            "\u8be5\u8f6f\u4ef6\u5df2\u505c\u7528",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 12.dp)
        )
        // An empty message from the server falls back to the fixed text in the else branch.
        if (versionInfo.message.isNotEmpty()) {
            Text(
                versionInfo.message,
                color = DreamTextMuted,
                fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 32.dp)
            )
        } else {
            Text(
                "\u62b1\u6b49\uff0c\u8be5\u8f6f\u4ef6\u5df2\u505c\u6b62\u4f7f\u7528",
                color = DreamTextMuted,
                fontSize = 14.sp,
                modifier = Modifier.padding(bottom = 32.dp)
            )
        }
        // Unlike CRASH, this only finishes the activity and does not kill the process; if the
        // context is not an Activity, the click does nothing.
        Button(
            onClick = { (context as? Activity)?.finish() },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = RoundedCornerShape(24.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DreamPink)
        ) {
            Text("\u9009\u62E9\u5176\u4ED6\u8F6F\u4EF6", fontWeight = FontWeight.SemiBold)
        }
    }
}

/**
 * Shows only fixed texts, with no button or callback; the overlay stays until the status changes.
 */
@Composable
private fun GroupUpdateScreen(versionInfo: AppApiService.VersionInfo) {
    Column(
        modifier = Modifier.padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("\uD83D\uDCE2", fontSize = 64.sp, modifier = Modifier.padding(bottom = 24.dp))
        Text(
            "\u8bf7\u66f4\u65b0\u5230\u6700\u65b0\u7248\u672c",
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        Text(
            "\u52a0\u5165\u7fa4\u804a 1234567890",
            color = DreamPink,
            fontSize = 18.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        Text(
            "\u5728\u7fa4\u6587\u4ef6\u91cc\u4e0b\u8f7d\u65b0\u7248\u672c",
            color = DreamTextMuted,
            fontSize = 14.sp
        )
    }
}

/**
 * Holds no state of its own: everything it shows comes from its parameters, and the download
 * button's behaviour comes from the caller through onDownload.
 */
@Composable
private fun UpdateScreen(
    versionInfo: AppApiService.VersionInfo,
    isForce: Boolean,
    downloadProgress: Int,
    isDownloading: Boolean,
    downloadError: String,
    onClose: () -> Unit = {},
    onDownload: () -> Unit
) {
    Column(
        modifier = Modifier
            .padding(24.dp)
            .background(Color(0xFF2A2A4E), RoundedCornerShape(20.dp))
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The close row is left out entirely for forced updates, not just disabled.
        if (!isForce) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                TextButton(onClick = onClose) {
                    Text("\u5173\u95ED", color = DreamTextMuted)
                }
            }
        }
        Text(
            if (isForce) "\u5f3a\u5236\u66f4\u65b0" else "\u53d1\u73b0\u65b0\u7248\u672c",
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 8.dp)
        )
        // The version string is shown as given, with only a "v" prefix added.
        Text(
            "v${versionInfo.latestVersion}",
            color = DreamPink,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(bottom = 16.dp)
        )
        // A size of zero or less is treated as unknown and the line is omitted.
        if (versionInfo.fileSize > 0) {
            Text(
                "\u5927\u5c0f\uff1a${formatFileSize(versionInfo.fileSize)}",
                color = DreamTextMuted,
                fontSize = 13.sp,
                modifier = Modifier.padding(bottom = 12.dp)
            )
        }
        Text(
            "\u66f4\u65b0\u5185\u5bb9",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
        )
        // ifEmpty swaps in a fixed text when the server sends no update notes.
        Text(
            versionInfo.updateContent.ifEmpty { "\u4f18\u5316\u4f53\u9a8c\uff0c\u4fee\u590d\u5df2\u77e5\u95ee\u9898" },
            color = DreamTextMuted,
            fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp)
        )

        // While isDownloading is true the button is replaced by the bar, so onDownload cannot fire
        // again until that flag is cleared.
        if (isDownloading) {
            Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                // Progress is expected as a percentage from 0 to 100, for example 45 becomes 0.45
                // of the bar's width.
                LinearProgressIndicator(
                    progress = { downloadProgress / 100f },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                    color = DreamPink,
                    trackColor = Color(0xFF3A3A5E)
                )
                Spacer(modifier = Modifier.height(12.dp))
                Text("\u4e0b\u8f7d\u4e2d $downloadProgress%", color = DreamTextMuted, fontSize = 13.sp)
            }
        } else {
            // The button stays disabled while downloadUrl is empty, so an update without a link
            // cannot start a download.
            Button(
                onClick = onDownload,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = versionInfo.downloadUrl.isNotEmpty(),
                shape = RoundedCornerShape(24.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DreamPink)
            ) {
                Text("\u7acb\u5373\u66f4\u65b0", fontWeight = FontWeight.SemiBold)
            }
        }

        // An empty string means no error; any other text shows under the bar or the button.
        if (downloadError.isNotEmpty()) {
            Text(
                downloadError,
                color = Color(0xFFEF4444),
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/**
 * Uses 1024-based units. For example, 1536 gives "1 KB" and 5242880 gives "5.00 MB". String.format
 * follows the default locale, so the decimal separator can be a comma.
 */
private fun formatFileSize(size: Long): String {
    return when {
        size < 1024 -> "$size B"
        // Integer division truncates here, so 2047 bytes shows as "1 KB".
        size < 1024 * 1024 -> "${size / 1024} KB"
        size < 1024 * 1024 * 1024 -> "${String.format("%.2f", size / (1024.0 * 1024))} MB"
        else -> "${String.format("%.2f", size / (1024.0 * 1024 * 1024))} GB"
    }
}

/**
 * On Android N and later it builds a content URI through FileProvider with the authority
 * packageName + ".fileprovider". That needs a provider declared under that authority whose paths
 * cover the file's directory. Older versions use a plain file URI.
 */
internal fun installApk(context: Context, file: File) {
    try {
        val intent = Intent(Intent.ACTION_VIEW)
        val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", file
            )
        } else {
            Uri.fromFile(file)
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // NEW_TASK lets this start from a non-Activity context, and the read grant lets the
        // receiving app open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
