/*
 * Builds the activity's root Compose UI. It sets the system bars for the current orientation and
 * keeps a navigation stack whose last entry is the screen on display. Screen changes are animated
 * with a fade when one Home tab replaces another, and with directional slides otherwise. Landscape
 * on a Home screen gets a side nav bar and HomeContentLambda; every other case gets a column with
 * MainScreenContent, an optional mini player and a bottom nav bar shown only on Home. Overlays are
 * stacked in the outer Box in drawing order, with the loading screen on top. State holders are
 * created with remember and passed as MutableState objects to child composables and launched
 * effects, so all of them read and write the same values.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import androidx.compose.animation.AnimatedContent
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.background
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.EaseInQuart
import androidx.compose.animation.core.EaseOutQuart
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.together.RoomFloatingBall
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandToast
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo
import xmkj.ciyuanximusic.ciyuanximeng.version.VersionStatusOverlay

/**
 * Wraps the activity so the UI can read its flags (isInitialized, showPlay, the pending fields)
 * and set showPlay; the activity calls it as a composable function through invoke.
 */
internal class MainActivityContent(private val activity: MainActivity) {
    @Composable
    operator fun invoke() {
        // This screen info only drives the system-bar effect below; the layout branch reads its
        // own copy inside the Box.
        val si = rememberScreenInfo()

        // Keyed on orientation, so the block runs again whenever isLandscape flips, and each run
        // overwrites what the previous one set.
        DisposableEffect(si.isLandscape) {
            val w = activity.window
            if (si.isLandscape) {
                w.statusBarColor = android.graphics.Color.TRANSPARENT
                // On API 30 and above the status bar is hidden through the insets controller, and
                // a swipe brings it back only briefly.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    val c = androidx.core.view.WindowCompat.getInsetsController(w, w.decorView)
                    c.hide(android.view.WindowInsets.Type.statusBars())
                    c.systemBarsBehavior = androidx.core.view.WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                } else {
                    // Below API 30 the deprecated visibility flags are used instead;
                    // IMMERSIVE_STICKY lets a swipe show the bars briefly rather than leaving
                    // immersive mode.
                    @Suppress("DEPRECATION")
                    w.decorView.systemUiVisibility = (android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)
                }
            } else {
                // Portrait uses a white status bar; the LIGHT_STATUS_BAR assignment replaces the
                // whole flag set, which also clears any fullscreen flags left over from landscape
                // on older APIs.
                w.statusBarColor = androidx.compose.ui.graphics.Color.White.toArgb()
                @Suppress("DEPRECATION")
                w.decorView.systemUiVisibility = android.view.View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                // On API 30 and above the bars hidden in landscape must be shown again explicitly,
                // because the flag reset alone does not undo the controller's hide.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                    val c = androidx.core.view.WindowCompat.getInsetsController(w, w.decorView)
                    c.show(android.view.WindowInsets.Type.statusBars())
                }
            }
            // Nothing is restored on dispose; the next orientation run sets the bars again.
            onDispose { }
        }
        // Index of the selected Home tab, starting at 0; tab clicks set it together with resetting
        // the nav stack.
        val selectedTabState = remember { mutableStateOf(0) }
        var selectedTab by selectedTabState
        // Navigation stack that starts as [Home(0)]; the last element is the screen shown, so the
        // list must never become empty, because last() below throws on an empty list.
        val navStackState = remember { mutableStateOf(listOf<ScreenTarget>(ScreenTarget.Home(0))) }
        var navStack by navStackState
        val initialKeywordState = remember { mutableStateOf("") }
        // Counter whose changes recompute isAdminOrSuper and restart the cloud settings effect.
        val userSessionVersionState = remember { mutableStateOf(0) }
        val userSessionVersion by userSessionVersionState
        // Starts with NORMAL status so no blocking overlay or update dialog shows before the
        // version check reports.
        val versionInfoState = remember { mutableStateOf(xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionInfo(xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.NORMAL)) }
        val versionInfo by versionInfoState
        val showUpdateDialogState = remember { mutableStateOf(false) }
        val showUpdateDialog by showUpdateDialogState
        // Starts true, so the loading screen covers the UI from the first frame until polling
        // clears it.
        val versionCheckingState = remember { mutableStateOf(true) }
        val versionChecking by versionCheckingState
        val versionScope = rememberCoroutineScope()
        // A non-null value shows both the suspended-room overlay and the room floating ball;
        // setting it to null hides both.
        val suspendedRoomState = remember { mutableStateOf<SuspendedRoom?>(null) }
        var suspendedRoom by suspendedRoomState

        // Recomputed only when userSessionVersion or isInitialized changes; before initialization
        // it is always false, so UserSession.role is never read early. Only the role strings admin
        // and super_admin give true.
        val isAdminOrSuper = remember(userSessionVersion, activity.isInitialized) {
            if (!activity.isInitialized) false
            else {
                val role = UserSession.role
                role == "admin" || role == "super_admin"
            }
        }

        // Throws NoSuchElementException if some handler ever leaves the stack empty.
        val currentScreen = navStack.last()
        // Nav bars (side or bottom) appear only on Home screens; any pushed screen hides them.
        val showBottomNav = currentScreen is ScreenTarget.Home

        // 是否在聊天 Tab
        val isChatTab = currentScreen is ScreenTarget.Home && (currentScreen as ScreenTarget.Home).tab == 1

        // 迷你播放器：登录等全屏页、聊天 Tab、听歌房内、双声道实验室内及多选时不显示
        val shouldShowMiniPlayer = !(currentScreen is ScreenTarget.Login ||
            currentScreen is ScreenTarget.ForgetPassword ||
            currentScreen is ScreenTarget.TogetherRoomDetail ||
            currentScreen is ScreenTarget.CacheClean ||
            currentScreen is ScreenTarget.ChatSettings ||
            currentScreen is ScreenTarget.MemberList ||
            currentScreen is ScreenTarget.DualChannelLab ||
            isChatTab ||
            MusicPlayer.isInRoom ||
            xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer.isInDualChannelLab() ||
            xmkj.ciyuanximusic.ciyuanximeng.util.SearchUiState.isMultiSelectActionVisible)

        // These four statuses cover the whole UI with VersionStatusOverlay. UPDATE is not among
        // them and is handled instead by the dismissible dialog further down.
        val isVersionBlocking = when (versionInfo.status) {
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.DISABLED,
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.CRASH,
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.FORCE_UPDATE,
            xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.GROUP_UPDATE -> true
            else -> false
        }

        // The permission result is ignored; the request is only started by
        // notificationPermissionRequest when the activity flags it.
        val notifPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
        ) { /* 结果不影响流程 */ }
        // Runs again each time the activity's pendingNotificationPermission value changes.
        LaunchedEffect(activity.pendingNotificationPermission) { notificationPermissionRequest(activity, notifPermLauncher) }
        // The Unit key starts polling once per entry into composition; it receives the state
        // holders so it can write the version info, dialog flag and checking flag directly.
        LaunchedEffect(Unit) { versionPollingSetup(versionScope, activity, versionInfoState, showUpdateDialogState, versionCheckingState) }
        // Runs the cloud settings sync again after each session change and when initialization
        // completes.
        LaunchedEffect(userSessionVersion, activity.isInitialized) { cloudSettingsSync(activity) }
        // Restarts whenever pendingReturnRoomId changes, so the handler can rewrite the nav stack
        // and tab for the room to return to.
        LaunchedEffect(activity.pendingReturnRoomId) { pendingReturnRoomHandler(activity, navStackState, selectedTabState) }
        // 消费"打开聊天界面"意图
        LaunchedEffect(activity.pendingOpenChat) { pendingOpenChatHandler(activity, selectedTabState, navStackState) }

        // 听歌房拦截其他页面的音乐播放请求时的提示
        MusicPlayer.setRoomPlayBlockCallback {
            // Registered on every recomposition, so the latest lambda is always the one in effect;
            // it shows a DynamicIslandHost toast when a play request is blocked inside a room.
            xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost.show("当前在听歌房间无法使用，请先退出房间 🎵")
        }

        // Children are drawn in declaration order, so each later overlay covers the earlier ones
        // and the loading screen covers everything.
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            // 检测是否启用动画
            val isAnimationEnabled by xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings.enabled
            // Layout-only screen info, separate from the one used by the system-bar effect.
            val screenInfo = rememberScreenInfo()

            // The side-nav layout applies only in landscape on a Home screen; a pushed screen in
            // landscape falls through to the column layout below.
            if (screenInfo.isLandscape && showBottomNav) {
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // 侧边栏 - 不受动画影响
                    SideNavBar(
                        selectedTab = selectedTab,
                        onTabSelected = { idx -> selectedTab = idx; navStack = listOf(ScreenTarget.Home(idx)) },
                        isAdminOrSuper = isAdminOrSuper,
                        modifier = Modifier.fillMaxHeight()
                    )

                    // 主内容区域
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The weight gives the animated area all the height left after the mini
                        // player.
                        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                            // Animates whenever the stack's last entry changes, compared by
                            // equality; in landscape each screen is rendered by HomeContentLambda,
                            // which is not given the activity, unlike the portrait
                            // MainScreenContent.
                            AnimatedContent(
                                targetState  = currentScreen,
                                transitionSpec = {
                                    if (!isAnimationEnabled) {
                                        // With page animations turned off, the new screen replaces
                                        // the old one in a single frame.
                                        ContentTransform(
                                            targetContentEnter = EnterTransition.None,
                                            initialContentExit = ExitTransition.None
                                        )
                                    } else {
                                        // 判断是否是底部导航栏切换（都是Home）
                                        val isHomeTabSwitch = initialState is ScreenTarget.Home && targetState is ScreenTarget.Home

                                        // Home to Home means a tab switch: a 280 ms fade-in over a
                                        // 200 ms fade-out, with no sliding.
                                        if (isHomeTabSwitch) {
                                            // 底部导航栏切换：纯淡入淡出，无位移
                                            (fadeIn(tween(280, easing = EaseOutQuart)))
                                                .togetherWith(
                                                    fadeOut(tween(200, easing = EaseInQuart))
                                                )
                                        } else {
                                            // 普通页面跳转：使用左右滑动动画
                                            val dir = getTransitionDirection(initialState, targetState)

                                            // Forward enters from a full width to the right.
                                            // Backward enters from a third of the width to the
                                            // left; for example, at 1080 px wide it starts at -360
                                            // px and eases to 0 over 380 ms.
                                            val enter = when (dir) {
                                                // 向子页面前进：新页面从右滑入
                                                TransitionDir.Forward ->
                                                    (slideInHorizontally(
                                                        tween(420, easing = FastOutSlowInEasing)
                                                    ) { it } +
                                                            fadeIn(tween(360, delayMillis = 40, easing = EaseOutQuart)))
                                                // 返回父级：新页面从稍左处轻滑现出，动线短而轻快
                                                TransitionDir.Backward ->
                                                    (slideInHorizontally(
                                                        tween(380, easing = EaseOutQuart)
                                                    ) { -it / 3 } +
                                                            fadeIn(tween(320, easing = EaseOutQuart)))
                                            }

                                            // Mirror of the enter spec: forward pushes the old
                                            // screen a third of the width to the left, and
                                            // backward slides it the full width to the right with
                                            // a fade that starts 60 ms late.
                                            val exit = when (dir) {
                                                // 旧页面向左滑出、渐隐，易于感知方向感
                                                TransitionDir.Forward ->
                                                    (slideOutHorizontally(
                                                        tween(420, easing = EaseInQuart)
                                                    ) { -it / 3 } +
                                                            fadeOut(tween(280, easing = EaseInQuart)))

                                                // 向父级退出：旧页面向右滑离（时长略短）
                                                TransitionDir.Backward ->
                                                    (slideOutHorizontally(
                                                        tween(380, easing = FastOutSlowInEasing)
                                                    ) { it } +
                                                            fadeOut(tween(260, delayMillis = 60, easing = EaseInQuart)))
                                            }

                                            // Both halves run at once, so the new and old screens
                                            // overlap during the transition.
                                            enter togetherWith exit
                                        }
                                    }
                                },
                                label = "ScreenTransitionLandscape"
                            ) { screen ->
                                HomeContentLambda(
                                    isAdminOrSuper, selectedTabState, initialKeywordState,
                                    userSessionVersionState, navStackState, suspendedRoomState
                                )(this, screen)
                            }
                        }

                        // Only this landscape mini player adds navigationBarsPadding, because no
                        // bottom nav sits beneath it here.
                        if (shouldShowMiniPlayer) {
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .navigationBarsPadding(),
                                contentAlignment = Alignment.TopCenter
                            ) {
                                // Tapping the cover sets the activity flag that opens the
                                // full-screen player overlay below.
                                MiniPlayer(onCoverClick = { activity.showPlay = true })
                            }
                        }
                    }
                }
            } else {
                // Portrait layout, also used in landscape whenever the current screen is not Home.
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        // Uses the same transition rules as the landscape branch; any change to
                        // timings has to be made in both places to keep them matching.
                        AnimatedContent(
                            targetState  = currentScreen,
                            transitionSpec = {
                                if (!isAnimationEnabled) {
                                    // Animations turned off: the screens swap with no enter or
                                    // exit.
                                    ContentTransform(
                                        targetContentEnter = EnterTransition.None,
                                        initialContentExit = ExitTransition.None
                                    )
                                } else {
                                    // 区分"主页 Tab 切换"与"普通页面跳转"两类过渡：
                                    // - 主页 Tab 切换（Home → Home）：使用更安静的淡入淡出，避免晃眼；
                                    // - 其他跳转：沿袭左右滑入/滑出的方向感动画。
                                    val isHomeTabSwitch = initialState is ScreenTarget.Home && targetState is ScreenTarget.Home

                                    // Tab switch: the same 280/200 ms fade pair as in landscape.
                                    if (isHomeTabSwitch) {
                                        (fadeIn(tween(280, easing = EaseOutQuart)))
                                            .togetherWith(fadeOut(tween(200, easing = EaseInQuart)))
                                    } else {
                                        // The direction comes from the previous and target
                                        // screens, not from whether the stack grew or shrank.
                                        val dir = getTransitionDirection(initialState, targetState)

                                        // Forward slides in from the full width to the right;
                                        // backward slides in from a third of the width to the
                                        // left.
                                        val enter = when (dir) {
                                            // 向子页面前进：新页面从右滑入
                                            TransitionDir.Forward ->
                                                (slideInHorizontally(
                                                    tween(420, easing = FastOutSlowInEasing)
                                                ) { it } +
                                                        fadeIn(tween(360, delayMillis = 40, easing = EaseOutQuart)))
                                            // 返回父级：新页面从稍左处轻滑现出，动线短而轻快
                                            TransitionDir.Backward ->
                                                (slideInHorizontally(
                                                    tween(380, easing = EaseOutQuart)
                                                ) { -it / 3 } +
                                                        fadeIn(tween(320, easing = EaseOutQuart)))
                                        }

                                        // Forward pushes the old screen a third to the left;
                                        // backward sends it the full width to the right.
                                        val exit = when (dir) {
                                            // 旧页面向左滑出、渐隐，易于感知方向感
                                            TransitionDir.Forward ->
                                                (slideOutHorizontally(
                                                    tween(420, easing = EaseInQuart)
                                                ) { -it / 3 } +
                                                        fadeOut(tween(280, easing = EaseInQuart)))

                                            // 向父级退出：旧页面向右滑离（时长略短）
                                            TransitionDir.Backward ->
                                                (slideOutHorizontally(
                                                    tween(380, easing = FastOutSlowInEasing)
                                                ) { it } +
                                                        fadeOut(tween(260, delayMillis = 60, easing = EaseInQuart)))
                                        }

                                        // The enter and exit halves play together, as in
                                        // landscape.
                                        enter togetherWith exit
                                    }
                                }
                            },
                            label = "ScreenTransition"
                        ) { screen ->
                            MainScreenContent(
                                activity, navStackState, initialKeywordState,
                                userSessionVersionState, suspendedRoomState, selectedTabState
                            )(this, screen)
                        }
                    }

                    // Sits directly above the bottom nav, so no navigation-bar padding is added
                    // here.
                    if (shouldShowMiniPlayer) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                            MiniPlayer(onCoverClick = { activity.showPlay = true })
                        }
                    }

                    // Picking a tab replaces the whole stack with a single Home(idx), which
                    // discards any pushed screens.
                    if (showBottomNav) {
                        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                            BottomNavBar(
                                selectedTab = selectedTab,
                                onTabSelected = { idx -> selectedTab = idx; navStack = listOf(ScreenTarget.Home(idx)) },
                                isAdminOrSuper = isAdminOrSuper
                            )
                        }
                    }
                }
            } // end else (portrait)

            // 全局挂起房间 overlay — 使用 AnimatedVisibility 实现平滑入场/退场
            AnimatedVisibility(
                visible = suspendedRoom != null,
                enter = if (!isAnimationEnabled) fadeIn(tween(0))
                        else fadeIn(tween(260, easing = EaseInOutCubic)) +
                             slideInVertically(tween(300, easing = EaseInOutCubic)) { it / 20 },
                exit = if (!isAnimationEnabled) fadeOut(tween(0))
                        else fadeOut(tween(200, easing = EaseInOutCubic)) +
                             slideOutVertically(tween(220, easing = EaseInOutCubic)) { it / 20 }
            ) {
                // Shown while a room is suspended; it fades in and rises from 1/20 of its height,
                // for example 100 px on a 2000 px tall layout.
                PixelRiseTabScreens(
                    isAdminOrSuper = isAdminOrSuper,
                    selectedTab = selectedTabState,
                    navStack = navStackState,
                    userSessionVersion = userSessionVersionState,
                    suspendedRoom = suspendedRoomState
                )
            }

            // 全屏播放器 overlay — AnimatedVisibility 实现更顺滑的入场/退场动画
            AnimatedVisibility(
                visible = activity.showPlay,
                enter = if (!isAnimationEnabled) fadeIn(tween(0))
                        else slideInVertically(
                            spring(
                                stiffness = Spring.StiffnessMediumLow,
                                dampingRatio = Spring.DampingRatioLowBouncy
                            )
                        ) { it } +
                             fadeIn(tween(280, easing = EaseInOutCubic)) +
                             scaleIn(
                                 spring(
                                     stiffness = Spring.StiffnessMediumLow,
                                     dampingRatio = Spring.DampingRatioLowBouncy
                                 ),
                                 initialScale = 0.96f
                             ),
                exit = if (!isAnimationEnabled) fadeOut(tween(0))
                       else slideOutVertically(tween(300, easing = EaseInOutCubic)) { it } +
                            fadeOut(tween(220, easing = EaseInOutCubic))
            ) {
                // Full-screen player. It springs up from the bottom while scaling from 0.96 and
                // gets the nav stack and tab holders so it can navigate from inside the player.
                with(PlayOverlayContent(activity = activity, navStack = navStackState, selectedTab = selectedTabState)) { Content() }
            }

            // ── 版本检测全屏弹窗 ─────
            if (isVersionBlocking) {
                // Drawn after the player, so a blocking version status covers even an open player.
                VersionStatusOverlay(versionInfo = versionInfo)
            }
            // The dialog needs both the UPDATE status and the flag; its overlay receives the
            // holders so it can clear showUpdateDialog itself.
            if (showUpdateDialog && versionInfo.status == xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus.UPDATE) {
                // A transparent full-size Surface hosts the dialog above the screens without
                // tinting them.
                Surface(modifier = Modifier.fillMaxSize(), color = Color.Transparent) {
                    VersionUpdateOverlay(
                        showUpdateDialog = showUpdateDialogState,
                        versionInfo = versionInfoState
                    )
                }
            }

            // Room floating ball for the suspended room, drawn above the player overlay
            run {
                // A null cover URL becomes an empty string, because the ball takes a non-null
                // String.
                val showRoomBall = suspendedRoom != null
                val roomBallUrl = suspendedRoom?.coverUrl ?: ""
                // Clicking the ball clears suspendedRoom, which hides the ball and the room
                // overlay together.
                RoomFloatingBall(visible = showRoomBall, coverUrl = roomBallUrl,
                    onClick = { suspendedRoom = null })
            }

            // 灵动岛 Toast 层
            DynamicIslandToast()

            // ── 迎宾页（最顶层覆盖，版本检查结束 + UserSession 初始化完成后消散）─────────────
            AnimatedVisibility(
                visible = versionChecking || !activity.isInitialized,
                enter = fadeIn(tween(0)),
                exit  = fadeOut(tween(300))
            ) {
                // Shown instantly and faded out over 300 ms once version checking is done and the
                // activity is initialized, whatever the animation setting.
                InitialLoadingScreen()
            }
        } // end outer Box
    }
}

// 迎宾页：启动时覆盖全屏，直到版本检查结束、初始化完成
@Composable
internal fun InitialLoadingScreen() {
    // A white full-screen backdrop with the app title and a spinner, centred; it draws no other
    // state.
    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("次元惜", fontSize = 28.sp, color = DreamPink)
            CircularProgressIndicator(modifier = Modifier.padding(top = 24.dp), color = DreamPink)
        }
    }
}
