/*
 * Builds the settings page. SettingsScreen reads each setting's current value once into remembered
 * state, passes those holders and the navigation callbacks to SettingsScreenAnimatedContent, and
 * then draws over the page whichever dialog its flags ask for. The flags are shared both ways: the
 * content receives the MutableState holders it can set, and the dialogs clear them when closed or
 * picked. Background play is not kept by the app: it is read from PowerManager, and read again on
 * each resume, because the exemption is granted in a system activity. startFullScan, ChoiceDialog,
 * SettingsGroupCard and the Light colors are shared building blocks for the other screens in this
 * package.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.coroutines.cancellation.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatTopBar
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.BluetoothLyricSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatNotificationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.DownloadManagerUtil
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalMusicScanner
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.SearchBoardSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.SleepTimerManager
import xmkj.ciyuanximusic.ciyuanximeng.util.StartupPlaySettings
import xmkj.ciyuanximusic.ciyuanximeng.util.StreamCacheSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSettingsCloud
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

// 浅色配色（设置页各行共用）
internal val LightBg = Color(0xFFFAFAFF)
/**
 * LightCard and LightBorder together make the rounded card frame drawn by SettingsGroupCard and
 * CrashLogCard.
 */
internal val LightCard = Color(0xFFFFFFFF)
internal val LightBorder = Color(0xFFE8E8F0)
internal val LightTextPrimary = Color(0xFF2A2A3A)
internal val LightTextSecondary = Color(0xFF6A6A8A)
internal val LightTextMuted = Color(0xFF9A9AB0)
/**
 * LightAccent colors tappable action text, such as 好的 and 去授权 here and 立即上报 on the crash log
 * screen.
 */
internal val LightAccent = Color(0xFFFF6B8A)
internal val DreamPurple = Color(0xFFB58FFF)
internal val DreamBlue = Color(0xFF8FB8FF)
internal val AccentGold = Color(0xFFFFB84D)

/** The qualities a user may pick as the default (the master tiers are chosen per song). */
private val defaultQualities = listOf(MusicSourceService.Quality.LOW, MusicSourceService.Quality.STANDARD,
    MusicSourceService.Quality.HIGH, MusicSourceService.Quality.SUPER)

/**
 * Looks up the Quality whose value matches and returns its display name; a value that matches no
 * entry falls back to STANDARD's name.
 */
private fun qualityName(value: String) =
    MusicSourceService.qualityToString(MusicSourceService.Quality.values().find { it.value == value } ?: MusicSourceService.Quality.STANDARD)

/**
 * Asks PowerManager whether this app's package is exempt from battery optimization; the answer
 * drives the background-play switch.
 */
private fun isIgnoringBatteryOptimizations(context: Context) =
    (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isIgnoringBatteryOptimizations(context.packageName)

/** Asks the system to let the app run unrestricted in the background; the switch follows once the user returns. */
internal fun requestBatteryOptimizationExemption(context: Context) {
    // The package: URI tells the system which app the exemption request is for.
    context.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:${context.packageName}")))
}

/** Scans the whole storage for songs: [onStart] at once, [onProgress] as files pass, [onFinish] with the count (0 on failure). */
internal fun startFullScan(
    scope: CoroutineScope,
    context: Context,
    onProgress: (LocalMusicScanner.ScanProgress) -> Unit,
    onStart: () -> Unit,
    onFinish: (Int) -> Unit
) {
    // Called before the coroutine starts, so the caller can show its progress dialog before any
    // progress is reported.
    onStart()
    scope.launch {
        try {
            // The song count from scanAllStorage goes to startFullScanFinish together with
            // onFinish.
            startFullScanFinish(onFinish, LocalMusicScanner.scanAllStorage(context, onProgress))
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the scope ends the coroutine, instead of the catch below
            // treating the cancellation as a failed scan.
            throw e
        } catch (e: Exception) {
            // Any other exception goes to startFullScanFailure, which receives onFinish so the
            // caller still hears that the scan ended.
            startFullScanFailure(e, onFinish)
        }
    }
}

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onAudioEffectLog: () -> Unit,
    onAccountSecurity: () -> Unit,
    onPrivacyPolicy: () -> Unit,
    onUserAgreement: () -> Unit,
    onFeedback: () -> Unit,
    onCacheClean: () -> Unit,
    onAudioQualityInfo: () -> Unit,
    onCrashLog: () -> Unit,
    onAudioEffect: () -> Unit = {},
    onNativeAudioEffect: () -> Unit = {},
    onMasterExport: () -> Unit = {},
    onSponsor: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val screenInfo = rememberScreenInfo()
    // Read once; remember does not read UserSession again, so the quality picker below writes the
    // new name in itself.
    val defaultQualityName = remember { mutableStateOf(qualityName(UserSession.defaultQuality)) }
    val showQualityPicker = remember { mutableStateOf(false) }
    // This is only the first value; the ON_RESUME observer below replaces it whenever the app
    // comes back.
    val bgPlayEnabled = remember { mutableStateOf(isIgnoringBatteryOptimizations(context)) }
    // This switch and the ones below start from their store's value at first composition; remember
    // has no keys, so changes made elsewhere while this screen stays composed are not picked up.
    val streamCacheEnabled = remember { mutableStateOf(StreamCacheSettings.isEnabled(context)) }
    val startupPlayEnabled = remember { mutableStateOf(StartupPlaySettings.isEnabled(context)) }
    val bluetoothLyricEnabled = remember { mutableStateOf(BluetoothLyricSettings.isBluetoothLyricEnabled(context)) }
    val showSleepTimerSheet = remember { mutableStateOf(false) }
    val downloadLyricEnabled = remember { mutableStateOf(DownloadManagerUtil.includeLyric) }
    val downloadCoverEnabled = remember { mutableStateOf(DownloadManagerUtil.includeCover) }
    val downloadArtistEnabled = remember { mutableStateOf(DownloadManagerUtil.includeArtist) }
    val pageAnimationEnabled = remember { mutableStateOf(PageAnimationSettings.isEnabled(context)) }
    val chatNotificationEnabled = remember { mutableStateOf(ChatNotificationSettings.isEnabled(context)) }
    val searchBoardEnabled = remember { mutableStateOf(SearchBoardSettings.isEnabled(context)) }
    // Null until the first progress callback arrives; the progress dialog shows 准备中 while it is
    // null.
    val scanProgress = remember { mutableStateOf<LocalMusicScanner.ScanProgress?>(null) }
    val showScanProgressDialog = remember { mutableStateOf(false) }
    val scanResultSummary = remember { mutableStateOf<String?>(null) }
    // cachedScanCount and lastScanTimeText start empty and are filled by loadScanInfo in the
    // LaunchedEffect below.
    val cachedScanCount = remember { mutableStateOf(0) }
    val lastScanTimeText = remember { mutableStateOf("") }
    val showScanPermissionSheet = remember { mutableStateOf(false) }
    val checkingUpdate = remember { mutableStateOf(false) }
    val currentVersion = remember {
        Ref.ObjectRef<String>().apply {
            // A lookup that throws and a null versionName both end up as "1.0.0"; remember makes
            // the package lookup run only once.
            element = try { context.packageManager.getPackageInfo(context.packageName, 0).versionName } catch (_: Exception) { null } ?: "1.0.0"
        }
    }
    // The exemption is granted in the system's page: read it again each time the app comes back.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets the observer registered again; onDispose
    // removes it, so it does not keep writing state after the screen has left.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) bgPlayEnabled.value = isIgnoringBatteryOptimizations(context)
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Runs once per entry into composition and fills the two scan-info holders.
    LaunchedEffect(Unit) { loadScanInfo(cachedScanCount, lastScanTimeText) }
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(LightBg)) {
        ChatTopBar("设置", onBack)
        // The fade length follows PageAnimationSettings.enabled at composition time: 220 ms when
        // it is on and 0 when it is off.
        AnimatedVisibility(visible = true, enter = fadeIn(tween(if (PageAnimationSettings.enabled.value) 220 else 0))) {
            // Every argument but the default quality name is passed as its MutableState holder, so
            // the content can set the flags that open the dialogs below.
            SettingsScreenAnimatedContent(
                screenInfo, onAccountSecurity, onFeedback, onSponsor, defaultQualityName.value, context, showQualityPicker,
                bgPlayEnabled, streamCacheEnabled, startupPlayEnabled, bluetoothLyricEnabled, showSleepTimerSheet,
                onAudioEffect, onNativeAudioEffect, onMasterExport, downloadLyricEnabled, downloadCoverEnabled,
                downloadArtistEnabled, pageAnimationEnabled, chatNotificationEnabled, onCacheClean, onCrashLog, scope,
                scanProgress, showScanProgressDialog, scanResultSummary, cachedScanCount, lastScanTimeText,
                showScanPermissionSheet, searchBoardEnabled, onAudioEffectLog, onAudioQualityInfo, onUserAgreement,
                onPrivacyPolicy, checkingUpdate, currentVersion
            )
        }
    }

    // The dialogs come after the Column, so they are drawn over the page.
    if (showQualityPicker.value) {
        // Labels are built from defaultQualities in the same order, so the picked index maps
        // straight back to a quality: for example, index 2 is HIGH.
        ChoiceDialog("默认播放音质", defaultQualities.map { MusicSourceService.qualityToString(it) }, { showQualityPicker.value = false }) { i ->
            val q = defaultQualities[i]
            UserSession.updateDefaultQuality(q.value)
            // The new value is saved in UserSession, pushed to the cloud, and then shown;
            // ChoiceDialog closes itself after this runs.
            UserSettingsCloud.pushDefaultQuality(q.value)
            defaultQualityName.value = MusicSourceService.qualityToString(q)
        }
    }
    if (showSleepTimerSheet.value) {
        // The 关闭定时 row is added last and only while a timer is active, so an index of presets.size
        // or more can only be that row; with three presets, index 3 cancels the timer.
        val labels = SleepTimerManager.presets.map { "$it 分钟" } + if (SleepTimerManager.isActive) listOf("关闭定时") else emptyList()
        ChoiceDialog("定时关闭", labels, { showSleepTimerSheet.value = false }) { i ->
            if (i < SleepTimerManager.presets.size) {
                // The lambda that calls MusicPlayer.pause is passed to start along with the chosen
                // preset.
                SleepTimerManager.start(SleepTimerManager.presets[i]) { MusicPlayer.pause() }
            } else SleepTimerManager.cancel()
        }
    }
    if (showScanProgressDialog.value) {
        val p = scanProgress.value
        // There is no dismiss action and no button, so the user cannot close this dialog; it stays
        // until showScanProgressDialog is cleared.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("正在扫描本地歌曲", fontSize = 16.sp) },
            text = { Text(if (p == null) "准备中..." else "已检查 ${p.scannedCount} 个文件，找到 ${p.foundCount} 首\n${p.currentPath}", fontSize = 12.sp) },
            confirmButton = {}
        )
    }
    // Shown while a summary is set; both the dismiss action and 好的 set it back to null, which
    // closes the dialog.
    scanResultSummary.value?.let { summary ->
        AlertDialog(
            onDismissRequest = { scanResultSummary.value = null },
            text = { Text(summary) },
            confirmButton = { TextButton(onClick = { scanResultSummary.value = null }) { Text("好的", color = LightAccent) } }
        )
    }
    if (showScanPermissionSheet.value) {
        AlertDialog(
            onDismissRequest = { showScanPermissionSheet.value = false },
            title = { Text("需要文件访问权限", fontSize = 16.sp) },
            text = { Text("全盘扫描需要“所有文件访问权限”，授权后返回再点一次扫描", fontSize = 13.sp) },
            confirmButton = {
                TextButton(onClick = {
                    showScanPermissionSheet.value = false
                    context.startActivity(Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:${context.packageName}")))
                }) { Text("去授权", color = LightAccent) }
            },
            dismissButton = { TextButton(onClick = { showScanPermissionSheet.value = false }) { Text("取消", color = LightTextSecondary) } }
        )
    }
}

/** A list of choices; picking one runs [onPick] with its index and closes the dialog. */
@Composable
private fun ChoiceDialog(title: String, labels: List<String>, onDismiss: () -> Unit, onPick: (Int) -> Unit) {
    // Only the cancel button dismisses without a choice; a choice is made by tapping one of the
    // rows.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontSize = 16.sp) },
        text = {
            Column {
                labels.forEachIndexed { i, label ->
                    Text(label, color = LightTextPrimary, fontSize = 15.sp,
                        modifier = Modifier.fillMaxWidth().clickable { onPick(i); onDismiss() }.padding(vertical = 12.dp))
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消", color = LightTextSecondary) } }
    )
}

/** A group's heading; with [onClick] it is an entry row of its own, with an arrow. */
@Composable
internal fun SettingsGroupCard(title: String, subtitle: String, onClick: (() -> Unit)? = null) {
    // Without onClick the group is only a heading: plain text with no card and no arrow, and the
    // function returns early.
    if (onClick == null) {
        Row(Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp),
            verticalAlignment = Alignment.Bottom) {
            Text(title, color = LightTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text("  $subtitle", color = LightTextMuted, fontSize = 11.sp)
        }
        return
    }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) takes all the width the arrow does not need, which keeps the arrow at the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(title, color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = LightTextSecondary, fontSize = 11.sp)
        }
        Icon(IconsEx.ArrowRight(), null, Modifier.size(18.dp), tint = LightTextMuted)
    }
}
