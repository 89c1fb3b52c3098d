package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.core.content.edit
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalMusicScanner
import xmkj.ciyuanximusic.ciyuanximeng.util.ScreenInfo
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * The caller owns every setting's state and passes it in as MutableState, so a change here writes
 * straight back into the caller's holder. Each switch callback sets the in-memory state first, so
 * the UI flips at once, then stores the same value in the "app_settings" preferences file.
 */
@Composable
internal fun AnimatedVisibilityScope.SettingsScreenAnimatedContent(
    screenInfo: ScreenInfo,
    onAccountSecurityClick: () -> Unit,
    onFeedbackClick: () -> Unit,
    onSponsorClick: () -> Unit,
    defaultQualityName: String,
    context: Context,
    showQualityPicker: MutableState<Boolean>,
    bgPlayEnabled: MutableState<Boolean>,
    streamCacheEnabled: MutableState<Boolean>,
    startupPlayEnabled: MutableState<Boolean>,
    bluetoothLyricEnabled: MutableState<Boolean>,
    showSleepTimerSheet: MutableState<Boolean>,
    onAudioEffectClick: () -> Unit,
    onNativeAudioEffectClick: () -> Unit,
    onMasterExportClick: () -> Unit,
    downloadLyricEnabled: MutableState<Boolean>,
    downloadCoverEnabled: MutableState<Boolean>,
    downloadArtistEnabled: MutableState<Boolean>,
    pageAnimationEnabled: MutableState<Boolean>,
    chatNotificationEnabled: MutableState<Boolean>,
    onCacheCleanClick: () -> Unit,
    onCrashLogClick: () -> Unit,
    scope: CoroutineScope,
    scanProgress: MutableState<LocalMusicScanner.ScanProgress?>,
    showScanProgressDialog: MutableState<Boolean>,
    scanResultSummary: MutableState<String?>,
    cachedScanCount: MutableState<Int>,
    lastScanTimeText: MutableState<String>,
    showScanPermissionSheet: MutableState<Boolean>,
    searchBoardEnabled: MutableState<Boolean>,
    onLogClick: () -> Unit,
    onAudioQualityInfoClick: () -> Unit,
    onUserAgreementClick: () -> Unit,
    onPrivacyPolicyClick: () -> Unit,
    checkingUpdate: MutableState<Boolean>,
    currentVersion: Ref.ObjectRef<String>
) {
    // spacedBy puts 8dp only between items, never inside one. Rows that must sit flush are grouped
    // into a single item.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(
            horizontal = screenInfo.horizontalPadding,
            vertical = 8.dp
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // --- 账号 ---
        item {
            SettingsGroupCard(title = "账号", subtitle = "账号与安全")
        }

        item {
            SettingsGroupCard(
                title = "修改密码",
                subtitle = "根据助记码重置密码",
                onClick = onAccountSecurityClick,
            )
        }

        // This check runs when the list content is built. While logged out, the feedback row is
        // left out entirely rather than shown disabled.
        if (UserSession.isLoggedIn) {
            item {
                SettingsGroupCard(
                    title = "意见反馈",
                    subtitle = "发私信给音乐管家",
                    onClick = onFeedbackClick,
                )
            }
        }

        // Same login gate as the feedback row, so the two rows appear and disappear together.
        if (UserSession.isLoggedIn) {
            item {
                SettingsGroupCard(
                    title = "赞助作者",
                    subtitle = "支持独立开发",
                    onClick = onSponsorClick,
                )
            }
        }

        // --- 播放设置 ---
        item {
            SettingsGroupCard(title = "播放体验", subtitle = "控制播放相关开关")
        }

        item {
            // Preference keys are stored strings. Renaming one leaves the saved value under the
            // old key, so the switch falls back to whatever default its reader uses. edit { } and
            // edit().apply() both write asynchronously, so no switch blocks the click.
            PlaybackSettingsRow(
                defaultQualityName = defaultQualityName,
                onChooseQuality = { showQualityPicker.value = true },
                backgroundPlay = bgPlayEnabled.value,
                onBackgroundChanged = { enabled ->
                    bgPlayEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit { putBoolean("bg_play_enabled", enabled) }
                },
                streamCacheEnabled = streamCacheEnabled.value,
                onStreamCacheChanged = { enabled ->
                    streamCacheEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit { putBoolean("stream_cache_enabled", enabled) }
                },
                startupPlayEnabled = startupPlayEnabled.value,
                onStartupPlayChanged = { enabled ->
                    startupPlayEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit { putBoolean("startup_play_enabled", enabled) }
                },
                bluetoothLyricEnabled = bluetoothLyricEnabled.value,
                onBluetoothLyricChanged = { enabled ->
                    bluetoothLyricEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit().putBoolean("bluetooth_lyric_enabled", enabled).apply()
                },
                onSleepTimerClick = { showSleepTimerSheet.value = true }
            )
        }

        item {
            SettingsGroupCard(title = "音频", subtitle = "音效与母带导出")
        }

        item {
            // The three entries share one item, so the list's 8dp spacing does not separate them
            // and they scroll as one unit.
            Column {
                SettingsGroupCard(title = "音频效果", subtitle = "均衡器与音频可视化", onClick = onAudioEffectClick)
                SettingsGroupCard(title = "内置均衡器 (Media3)", subtitle = "实时均衡・分段 PEQ・无卡顿", onClick = onNativeAudioEffectClick)
                SettingsGroupCard(title = "母带导出", subtitle = "对歌曲进行专业母带处理并导出", onClick = onMasterExportClick)
            }
        }

        item {
            SettingsGroupCard(title = "下载", subtitle = "歌词/封面/歌手信息等")
        }

        item {
            DownloadSettingsRow(
                context = context,
                downloadLyric = downloadLyricEnabled.value,
                onDownloadLyricChanged = { enabled ->
                    downloadLyricEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit { putBoolean("download_lyric_enabled", enabled) }
                },
                downloadCover = downloadCoverEnabled.value,
                onDownloadCoverChanged = { enabled ->
                    downloadCoverEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit { putBoolean("download_cover_enabled", enabled) }
                },
                downloadArtistInfo = downloadArtistEnabled.value,
                onDownloadArtistInfoChanged = { enabled ->
                    downloadArtistEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit { putBoolean("download_artist_info", enabled) }
                }
            )
        }

        item {
            SettingsGroupCard(title = "动画", subtitle = "页面切换与播放动效")
        }

        item {
            AnimationSettingsRow(
                context = context,
                pageAnimationEnabled = pageAnimationEnabled.value,
                onPageAnimationChanged = { enabled ->
                    pageAnimationEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit { putBoolean("page_animation_enabled", enabled) }
                }
            )
        }

        item {
            SettingsGroupCard(title = "通知", subtitle = "消息与推送")
        }

        item {
            NotificationSettingsRow(
                context = context,
                chatNotificationEnabled = chatNotificationEnabled.value,
                onChatNotificationChanged = { enabled ->
                    chatNotificationEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit { putBoolean("chat_notification_enabled", enabled) }
                }
            )
        }

        item {
            SettingsGroupCard(title = "存储与缓存", subtitle = "清理与占用")
        }

        item {
            CacheSettingsRow(context = context, onClick = onCacheCleanClick)
        }

        item {
            LogSettingsRow(context = context, onClick = onCrashLogClick)
        }

        item {
            // This row receives the state holders, not their values, because the scan writes
            // progress, the result summary, the cached count and the last-scan time back into
            // them.
            ScanSettingsRow(
                context = context,
                scope = scope,
                scanProgress = scanProgress,
                showScanProgressDialog = showScanProgressDialog,
                scanResultSummary = scanResultSummary,
                cachedScanCount = cachedScanCount,
                lastScanTimeText = lastScanTimeText,
                showScanPermissionSheet = showScanPermissionSheet
            )
        }

        item {
            SettingsGroupCard(title = "搜索", subtitle = "歌词风格搜索板")
        }

        item {
            SearchBoardSettingsRow(
                context = context,
                searchBoardEnabled = searchBoardEnabled.value,
                onSearchBoardChanged = { enabled ->
                    searchBoardEnabled.value = enabled
                    context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
                        .edit { putBoolean("search_board_enabled", enabled) }
                }
            )
        }

        item {
            SettingsGroupCard(title = "关于", subtitle = "版本与协议")
        }

        item {
            // currentVersion.element is read once per composition. Ref.ObjectRef is a plain
            // holder, not snapshot state, so assigning a new element does not by itself recompose
            // this row.
            AboutSettingsRow(
                scope = scope,
                context = context,
                onLogClick = onLogClick,
                onAudioQualityInfoClick = onAudioQualityInfoClick,
                onUserAgreementClick = onUserAgreementClick,
                onPrivacyPolicyClick = onPrivacyPolicyClick,
                checkingUpdate = checkingUpdate,
                currentVersion = currentVersion.element
            )
        }

        item {
            // Keeps the last row off the bottom edge: 8dp item spacing, then this 24dp spacer,
            // then 8dp content padding leave 40dp under the About row.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
