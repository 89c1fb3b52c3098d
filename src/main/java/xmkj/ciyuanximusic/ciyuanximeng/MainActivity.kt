/*
 * Hosts the app's single Compose screen and drives startup, restore and shutdown around a set of
 * app-wide singletons. onCreate and onNewIntent turn launch extras into Compose state flags, then
 * a background coroutine runs each initializer and merges listening stats with the server by
 * keeping the larger value. It then makes sure a ciyuanxi ID exists, switches the UI on the main
 * thread, starts PlaybackService, restores the saved queue and track, and finally handles a song
 * share link. onStop saves playback state, and onDestroy flushes tracking, leaves any together
 * room and releases the player. The companion keeps navigation as an immutable list inside
 * MutableState.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.player.PlaybackService
import xmkj.ciyuanximusic.ciyuanximeng.ui.theme.CiyuanximengTheme
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.DownloadManagerUtil
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalMusicScanner
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterExportManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackStateManager
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackTracker
import xmkj.ciyuanximusic.ciyuanximeng.util.StatsReporter
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherWebSocketClient
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * Log tag shared by every init failure and server-sync warning in this file.
 */
private const val TAG = "MainActivity"

class MainActivity : ComponentActivity() {
    
    /**
     * These fields are mutableStateOf-backed, so writes from onCreate, onNewIntent or the init
     * coroutine are observed by any composable that reads them.
     */
    var showPlay by mutableStateOf(false)
    var isInitialized by mutableStateOf(false)
    /**
     * Null means no return is pending; it is set only when RETURN_TO_ROOM is true and ROOM_ID is a
     * non-empty string.
     */
    var pendingReturnRoomId by mutableStateOf<String?>(null)
    var pendingOpenChat by mutableStateOf(false)  // 从灵动岛打开聊天
    /**
     * This class only raises the flag on API 33+ when POST_NOTIFICATIONS is not granted; it makes
     * no permission request itself.
     */
    var pendingNotificationPermission by mutableStateOf(false)
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Content draws edge-to-edge under the system bars; the white status bar plus the
        // light-status flag gives dark status icons.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = Color.White.toArgb()
        window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        
        // 检查通知权限（Android 13+）
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) 
                != PackageManager.PERMISSION_GRANTED) {
                pendingNotificationPermission = true
            }
        }
        
        // 检查是否从灵动岛返回聊天
        val returnToRoom = intent.getBooleanExtra("RETURN_TO_ROOM", false)
        // returnToRoom is kept as a local because it also decides, at the end of the init
        // coroutine, whether the share link is skipped.
        if (returnToRoom) {
            intent.getStringExtra("ROOM_ID")?.takeIf { it.isNotEmpty() }?.let {
                pendingReturnRoomId = it
            }
        }
        
        // 检查是否从灵动岛打开聊天（不带房间ID）
        if (intent.getBooleanExtra("OPEN_CHAT", false)) {
            pendingOpenChat = true
        }
        
        // Initialization, network calls and state restore run on IO so onCreate returns at once
        // and setContent below renders before any of it finishes.
        lifecycleScope.launch(Dispatchers.IO) {
            // 每个初始化独立 try-catch：任何一个 crash 都不影响其他初始化
            try { MusicPlayer.init(this@MainActivity) } catch (e: Throwable) { Log.e(TAG, "MusicPlayer.init 失败", e) }
            try { UserSession.init(this@MainActivity) } catch (e: Throwable) { Log.e(TAG, "UserSession.init 失败", e) }
            try { AppApiService.init(this@MainActivity) } catch (e: Throwable) { Log.e(TAG, "AppApiService.init 失败", e) }
            try { PlaybackTracker.init(this@MainActivity) } catch (e: Throwable) { Log.e(TAG, "PlaybackTracker.init 失败", e) }
            try { LocalPlaylistManager.init(this@MainActivity) } catch (e: Throwable) { Log.e(TAG, "LocalPlaylistManager.init 失败", e) }
            try { DownloadManagerUtil.init(this@MainActivity) } catch (e: Throwable) { Log.e(TAG, "DownloadManagerUtil.init 失败", e) }
            try { PageAnimationSettings.init(this@MainActivity) } catch (e: Throwable) { Log.e(TAG, "PageAnimationSettings.init 失败", e) }
            try { LocalMusicScanner.init(this@MainActivity) } catch (e: Throwable) { Log.e(TAG, "LocalMusicScanner.init 失败", e) }
            try { MasterExportManager.init(this@MainActivity) } catch (e: Throwable) { Log.e(TAG, "MasterExportManager.init 失败", e) }

            // 从服务器获取听歌时长（双向同步）
            if (UserSession.isLoggedIn) {
                // Any throw in the server sync, including from AuthApi, falls back to the plain
                // open report, so startup continues.
                try {
                    val userInfoResult = AuthApi.getUserInfo(UserSession.ciyuanxiId, UserSession.token)
                    val data = userInfoResult.data
                    if (userInfoResult.success && data != null) {
                        val rawServerListenDuration = data.optInt("listen_duration", 0)
                        val rawServerUniqueSongs = data.optInt("unique_songs_count", 0)

                        // 合理性检查：单次最大值上限 (1年秒数 = 31536000)，并针对异常情况进行清理
                        val MAX_REASONABLE_SEC = 31_536_000
                        val MAX_REASONABLE_UNIQUE = 100_000

                        // A raw value of -5 or 40,000,000 is outside the range and becomes 0 with
                        // a warning; 3600 passes through unchanged.
                        val serverListenDuration = if (rawServerListenDuration in 0..MAX_REASONABLE_SEC) rawServerListenDuration else 0
                        val serverUniqueSongs = if (rawServerUniqueSongs in 0..MAX_REASONABLE_UNIQUE) rawServerUniqueSongs else 0

                        if (serverListenDuration != rawServerListenDuration) {
                            Log.w(TAG, "服务器 listen_duration 异常 ($rawServerListenDuration)，已重置为 0")
                        }
                        if (serverUniqueSongs != rawServerUniqueSongs) {
                            Log.w(TAG, "服务器 unique_songs_count 异常 ($rawServerUniqueSongs)，已重置为 0")
                        }

                        // Only the integer 1 counts as a pretty ID; a missing field or any other
                        // number is false.
                        val isPrettyId = data.optInt("is_pretty_id", 0) == 1
                        val remoteRole = data.optString("role", "")  // 从服务器刷新 role
                        val remoteCiyuanxiId = data.optString("ciyuanxi_id", "")
                        
                        // 本地 vs 服务器取大
                        val localListen = PlaybackTracker.totalListenSec
                        val localUnique = PlaybackTracker.uniqueSongsCount
                        // With 3600 seconds on the server and 5400 locally, 5400 is kept, so
                        // neither side can lower the other's total.
                        val mergedListen = maxOf(serverListenDuration, localListen)
                        val mergedUnique = maxOf(serverUniqueSongs, localUnique)

                        // 更新本地 + 同步到 PlaybackTracker
                        UserSession.updateListenDuration(mergedListen)
                        UserSession.updateUniqueSongsCount(mergedUnique)
                        UserSession.updatePrettyId(isPrettyId)
                        // Empty strings are skipped so a response without role or ciyuanxi_id does
                        // not wipe the locally stored value.
                        if (remoteRole.isNotEmpty()) UserSession.updateRole(remoteRole)
                        if (remoteCiyuanxiId.isNotEmpty()) UserSession.updateCiyuanxiId(remoteCiyuanxiId)
                        // PlaybackTracker gets the same merged numbers written to UserSession, so
                        // both hold matching totals.
                        PlaybackTracker.syncFromServer(mergedListen, mergedUnique)
                        
                        // 上报到统计服务器
                        StatsReporter.reportAppOpen(mergedListen, mergedUnique)
                    } else {
                        // 服务器调用失败时，也上报到统计服务器
                        StatsReporter.reportOpen()
                    }
                } catch (err: Throwable) {
                    Log.e(TAG, "获取用户听歌时长失败", err)
                    // 上报到统计服务器
                    StatsReporter.reportOpen()
                }
            } else {
                // 未登录时也上报到统计服务器
                StatsReporter.reportOpen()
            }

            // This runs after the sync, so an ID already filled in from getUserInfo skips it;
            // otherwise an existing ID is looked up before a new one is created.
            if (UserSession.isLoggedIn && UserSession.ciyuanxiId.isEmpty()) {
                val checkResult = AuthApi.checkCiyuanxiId(UserSession.userId, UserSession.token)
                val existingId = checkResult.data?.optString("ciyuanxi_id", "")
                if (!existingId.isNullOrEmpty()) {
                    UserSession.updateCiyuanxiId(existingId)
                } else {
                    val createResult = AuthApi.createCiyuanxiId(UserSession.userId, UserSession.token)
                    val newId = createResult.data?.optString("ciyuanxi_id", "")
                    if (!newId.isNullOrEmpty()) {
                        UserSession.updateCiyuanxiId(newId)
                    }
                }
            }

            // MusicPlayer / UserSession 初始化完成 → 切换到主 UI
            withContext(Dispatchers.Main) {
                // The UI switch is posted to Main because it touches Compose state from this IO
                // coroutine.
                markInitialized(this@MainActivity)
            }

            // The playback service is started only after the initializers above have run.
            startService(Intent(this@MainActivity, PlaybackService::class.java))
            
            // 恢复播放状态
            PlaybackStateManager.loadState(this@MainActivity) ?.let { state ->
                MusicPlayer.playMode = state.playMode
                // An empty saved queue leaves the current queue untouched; the saved index is
                // applied only together with a non-empty queue.
                if (state.queue.isNotEmpty()) {
                    MusicPlayer.playQueue = state.queue
                    MusicPlayer.currentQueueIndex = state.currentIndex
                }
                state.currentTrack?.let { track ->
                    MusicPlayer.currentTrack = track
                    if (state.playPosition > 0) {
                        // A saved position of 60 on a track of duration 240 gives 0.25; a position
                        // past the duration is clamped to 1.
                        val progress = (state.playPosition.toFloat() / track.duration).coerceIn(0f, 1f)
                        MusicPlayer.restoreProgress(progress, track.duration)
                    }

                    // 音源需开启且已登录、状态正常才可用
                    val sourceEnabled = MusicSourceService.isSourceEnabled() &&
                        UserSession.isLoggedIn && UserSession.isStatusEnabled
                    MusicPlayer.setSourceEnabled(sourceEnabled)
                    // 云端歌曲在音源不可用时不恢复
                    if (track.localPath.isEmpty() && !sourceEnabled) return@let

                    // 如果是云端歌曲，在恢复前从 MusicSourceService 获取 playUrl
                    if (track.localPath.isNotEmpty()) {
                        // Local files need no URL lookup and are restored directly on the main
                        // thread.
                        withContext(Dispatchers.Main) {
                            restorePlayback(track, state, this@MainActivity)
                        }
                    } else {
                        // 恢复云端歌曲
                        val sourceType = MusicSourceService.SourceType.fromTag(track.source)
                        // The track's source tag selects which source resolves the URL; a null
                        // result leaves currentTrack set but no playback restored.
                        val playUrl = MusicSourceService.getPlayUrl(
                            id = track.id,
                            hash = track.hash,
                            type = sourceType
                        )
                        if (playUrl != null) {
                            withContext(Dispatchers.Main) {
                                restorePlaybackUrl(track, playUrl, state, this@MainActivity)
                            }
                        }
                    }
                }
            }

            // 仅在当前未启动返回房间流程时，才处理分享链接。
            if (!returnToRoom) {
                // This runs after the restore, so a shared song replaces the restored queue with
                // its own single-track queue.
                handleDeepLink(intent)
            }
        }
        
        setContent {
            CiyuanximengTheme {
                MainActivityContent(this)()
            }
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of the activity's intent return this one instead of the
        // launch intent.
        setIntent(intent)
        
        // 处理从灵动岛返回聊天的 Intent
        if (intent.getBooleanExtra("RETURN_TO_ROOM", false)) {
            intent.getStringExtra("ROOM_ID")?.takeIf { it.isNotEmpty() }?.let {
                pendingReturnRoomId = it
            }
            // Returns even when ROOM_ID is empty, so a room-return intent is never treated as a
            // share link.
            return
        }
        
        // 处理从灵动岛打开聊天的 Intent（不带房间ID）
        if (intent.getBooleanExtra("OPEN_CHAT", false)) {
            pendingOpenChat = true
            return
        }
        
        handleDeepLink(intent)
    }
    
    /**
     * 处理自定义 URI 分享链接
     * 格式: ciyuanxiyy://song?id=...&hash=...&name=...&artist=...&duration=...
     */
    private fun handleDeepLink(intent: Intent?) {
        val uri = intent?.data ?: return
        if (uri.scheme != "ciyuanxiyy") return
        if (uri.host != "song") return

        val id = uri.getQueryParameter("id") ?: return
        val hash = uri.getQueryParameter("hash") ?: return
        val name = uri.getQueryParameter("name") ?: ""
        val artist = uri.getQueryParameter("artist") ?: ""
        // duration=abc or a missing duration gives 0; name and artist default to empty strings.
        val duration = uri.getQueryParameter("duration")?.toIntOrNull() ?: 0

        val track = MusicPlayer.TrackInfo(
            name = name,
            artist = artist,
            coverUrl = "",
            hash = hash,
            duration = duration,
            id = id,
            qualityTags = emptyList()
        )
        // The shared song becomes the whole queue, discarding whatever was queued before.
        MusicPlayer.playQueue = listOf(track)
        MusicPlayer.currentQueueIndex = 0

        // 异步获取播放链接并播放（音源被禁用时改为搜索本地音乐），随后打开播放页
        CoroutineScope(Dispatchers.IO).launch {
            playDeepLink(name, track, this@MainActivity)
        }
    }
    
    override fun onStop() {
        super.onStop()
        // This is the counterpart of PlaybackStateManager.loadState in onCreate, so a relaunch
        // resumes from what is saved here.
        PlaybackStateManager.saveState(this)
        // 进入后台时落库当前歌曲听歌记录
        PlaybackTracker.flushCurrentTrack()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // 退出前最后一次落库
        PlaybackTracker.flushCurrentTrack()
        // 退出websocket连接
        try {
            // A leave is sent only when both the room ID and the ciyuanxi ID are non-empty;
            // disconnect is called either way.
            val wsClient = TogetherWebSocketClient
            val roomId = wsClient.getCurrentRoomId()
            val ciyuanxiId = wsClient.getCurrentCiyuanxiId()
            if (roomId.isNotEmpty() && ciyuanxiId.isNotEmpty()) {
                // 在后台线程中发送leave_room命令
                CoroutineScope(Dispatchers.IO).launch {
                    leaveRoomOnDestroy(roomId, ciyuanxiId)
                }
            }
            wsClient.disconnect()
        } catch (e: Exception) {
            // 所有异常都捕获，避免崩溃
        }
        
        // The service is stopped before the player is released, as the last steps of shutdown.
        stopService(Intent(this, PlaybackService::class.java))
        MusicPlayer.release()
    }


    companion object {
        // 压入新页面
        internal fun navigateTo(navStack: MutableState<List<ScreenTarget>>, screen: ScreenTarget) {
            // Building a new list assigns a new value to the MutableState, which is what makes
            // observers recompose.
            navStack.value = navStack.value + screen
        }

        // 返回上一页，栈底页面保留
        internal fun navigateBack(navStack: MutableState<List<ScreenTarget>>) {
            // [Home, Search] becomes [Home], while a stack of just [Home] stays as it is.
            if (navStack.value.size > 1) {
                navStack.value = navStack.value.dropLast(1)
            }
        }

        // 递增版本号以触发依赖用户会话的重组
        internal fun refreshUserSession(userSessionVersion: MutableState<Int>) {
            // Bumping 3 to 4 changes the value, so any composable keyed on the version recomposes
            // and re-reads UserSession.
            userSessionVersion.value = userSessionVersion.value + 1
        }
    }
}
