/*
 * Builds the settings screen as one scrolling lazy list, run as an extension on
 * AnimatedVisibilityScope so it can sit inside an animated transition. Each group is a header card
 * followed by its rows, in this order: account, playback, audio, download, animation,
 * notification, storage and cache, search, and about. The function holds no state of its own. It
 * passes the caller's state holders, callbacks, context and coroutine scope unchanged to the row
 * builders, and the list ends with a bottom spacer.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalMusicScanner
import xmkj.ciyuanximusic.ciyuanximeng.util.ScreenInfo
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * The caller owns every setting's state and passes it in as MutableState, so a change here writes
 * straight back into the caller's holder. Each switch sets the in-memory state first, so the UI
 * flips at once, then its row stores the value in the settings store the app reads.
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
    // Horizontal padding comes from screenInfo, so it can change with the screen. spacedBy puts
    // 8dp between every pair of items, header cards and rows alike.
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
            AccountSecurityItem(onAccountSecurityClick)
        }

        // The feedback entry is added only while the session reports a logged-in user. The value
        // is read when the list content is built.
        if (UserSession.isLoggedIn) {
            item {
                FeedbackItem(onFeedbackClick)
            }
        }

        // This is a separate login check. Unlike the other group cards, this one is given an
        // onClick, so it works as a tappable entry rather than a plain header.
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
            // The builder's result is called with the item's LazyItemScope, which is `this` inside
            // item. The quality picker and sleep-timer sheet flags belong to the caller, so those
            // sheets are shown outside this list.
            SettingsItemsContent(defaultQualityName, context, showQualityPicker, bgPlayEnabled, streamCacheEnabled,
                startupPlayEnabled, bluetoothLyricEnabled, showSleepTimerSheet)(this)
        }

        item {
            SettingsGroupCard(title = "音频", subtitle = "音效与母带导出")
        }

        item {
            // Here the builder's result is used as a receiver, and invoke() runs inside with.
            with(SettingsScreenItemContent(onAudioEffectClick, onNativeAudioEffectClick, onMasterExportClick)) { invoke() }
        }

        item {
            SettingsGroupCard(title = "下载", subtitle = "歌词/封面/歌手信息等")
        }

        item {
            with(SettingsItemContent(context, downloadLyricEnabled, downloadCoverEnabled, downloadArtistEnabled)) { invoke() }
        }

        item {
            SettingsGroupCard(title = "动画", subtitle = "页面切换与播放动效")
        }

        item {
            // This has the same name as the audio builder but different parameters. It is called
            // directly with only the context and the page-animation flag.
            SettingsScreenItemContent(context, pageAnimationEnabled)
        }

        item {
            SettingsGroupCard(title = "通知", subtitle = "消息与推送")
        }

        item {
            // The notification row object is built, and its Content() is then called on it as the
            // receiver.
            with(ChatNotificationItem(context, chatNotificationEnabled)) { Content() }
        }

        item {
            SettingsGroupCard(title = "存储与缓存", subtitle = "清理与占用")
        }

        item {
            // The row does not clean anything itself; cleaning is left to onCacheCleanClick.
            CacheSizeItem(context = context, onCacheCleanClick = onCacheCleanClick)
        }

        item {
            SettingsCrashLogItem(context = context, onCrashLogClick = onCrashLogClick)
        }

        item {
            // The scan row gets the caller's scope and all of the scan state holders. The progress
            // dialog, result summary, cached count and permission sheet therefore share the same
            // values the caller reads.
            with(FullScanItem(
                context = context,
                scope = scope,
                scanProgress = scanProgress,
                showScanProgressDialog = showScanProgressDialog,
                scanResultSummary = scanResultSummary,
                cachedScanCount = cachedScanCount,
                lastScanTimeText = lastScanTimeText,
                showScanPermissionSheet = showScanPermissionSheet
            )) { invoke() }
        }

        item {
            SettingsGroupCard(title = "搜索", subtitle = "歌词风格搜索板")
        }

        item {
            // As with the playback rows, the result is called with the item scope.
            SearchBoardItemContent(context, searchBoardEnabled)(this)
        }

        item {
            SettingsGroupCard(title = "关于", subtitle = "版本与协议")
        }

        item {
            // currentVersion is a plain Ref.ObjectRef, not Compose state, so changing its element
            // does not cause recomposition by itself.
            VersionAndLinksItem(
                scope = scope,
                context = context,
                onLogClick = onLogClick,
                onAudioQualityInfoClick = onAudioQualityInfoClick,
                onUserAgreementClick = onUserAgreementClick,
                onPrivacyPolicyClick = onPrivacyPolicyClick,
                checkingUpdate = checkingUpdate,
                currentVersion = currentVersion
            )
        }

        item {
            // After the last row, the bottom gap is 8dp spacing + 24dp spacer + 8dp content
            // padding = 40dp.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}
