/*
 * Defines every navigation destination in the app and the Compose UI that switches between them.
 * ScreenTarget lists the pages, and its data classes carry the ids and names a page needs.
 * RenderScreen turns the current target into its screen and wires each screen's callbacks to
 * navigateTo or navigateBack, so pages move by pushing or popping targets instead of calling each
 * other; a Home target is split again by selectedTab into four tab screens. getTransitionDirection
 * ranks targets by depth so the caller can pick a forward or backward animation. SideNavBar and
 * BottomNavBar share the same four-tab order and report taps by index, while MiniPlayer reads
 * MusicPlayer state and offers seeking, play/pause and skip.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatScreen
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatSettingsScreen
import xmkj.ciyuanximusic.ciyuanximeng.chat.MemberListScreen
import xmkj.ciyuanximusic.ciyuanximeng.feedback.FeedbackScreen
import xmkj.ciyuanximusic.ciyuanximeng.forget.ForgetPasswordScreen
import xmkj.ciyuanximusic.ciyuanximeng.home.HomeScreen
import xmkj.ciyuanximusic.ciyuanximeng.legal.PrivacyPolicyScreen
import xmkj.ciyuanximusic.ciyuanximeng.legal.UserAgreementScreen
import xmkj.ciyuanximusic.ciyuanximeng.log.LogScreen
import xmkj.ciyuanximusic.ciyuanximeng.login.LoginScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.AccountSecurityScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.CacheCleanScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.CiyuanxiAudioEffectScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.DownloadManagerScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.DualChannelLabScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.ExternalPlaylistImportScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.MasterExportScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.MasterQuotaUsageScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.MyPage
import xmkj.ciyuanximusic.ciyuanximeng.mypage.PlaylistDetailScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.PlaylistSettingsScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.RecentPlayScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.QrScanScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.XimengAudioEffectScreen
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ranking.RankingScreen
import xmkj.ciyuanximusic.ciyuanximeng.search.SearchScreen
import xmkj.ciyuanximusic.ciyuanximeng.settings.AudioQualityInfoScreen
import xmkj.ciyuanximusic.ciyuanximeng.settings.CrashLogScreen
import xmkj.ciyuanximusic.ciyuanximeng.settings.SettingsScreen
import xmkj.ciyuanximusic.ciyuanximeng.sponsor.SponsorAuthorScreen
import xmkj.ciyuanximusic.ciyuanximeng.together.AddAdminScreen
import xmkj.ciyuanximusic.ciyuanximeng.together.TogetherRoomDetailScreen
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

// ── 淡彩配色 ──
internal val DreamPink = Color(0xFFFF8FA3)
/**
 * DreamPink and DreamCard are internal so other files in the module can reuse them, while the
 * purple and the two text colours stay private to this file.
 */
private val DreamPurple = Color(0xFFB58FFF)
internal val DreamCard = Color(0xFFFBFBFD)
private val DreamText = Color(0xFF3A3A4A)
private val DreamTextLight = Color(0xFF8A8A9A)

// ── 页面导航目标 ★ ──
sealed class ScreenTarget {
    // RenderScreen chooses the tab from its own selectedTab parameter and does not read this tab
    // field, so changing only this value does not by itself switch tabs.
    data class Home(val tab: Int = 0) : ScreenTarget()
    // Destinations without arguments are objects, so each has exactly one instance and equality is
    // identity. Data-class destinations compare by their fields, so two PlaylistDetail targets
    // with the same id, cloud flag and name are equal.
    object Search : ScreenTarget()
    object Settings : ScreenTarget()
    object Log : ScreenTarget()
    object Login : ScreenTarget()
    object ForgetPassword : ScreenTarget()
    object AudioEffect : ScreenTarget()
    object NativeAudioEffect : ScreenTarget()
    object AccountSecurity : ScreenTarget()
    object PrivacyPolicy : ScreenTarget()
    object UserAgreement : ScreenTarget()
    object Feedback : ScreenTarget()
    // The name is optional here because callers such as the home and import screens may pass one
    // or not. PlaylistSettings requires it because it is always built from a detail page that
    // already has a name.
    data class PlaylistDetail(val playlistId: String, val isCloud: Boolean, val playlistName: String? = null) : ScreenTarget()
    data class PlaylistSettings(val playlistId: String, val isCloud: Boolean, val playlistName: String) : ScreenTarget()
    // The roomId is passed on unchanged to AddAdmin when the room detail screen asks to add an
    // administrator, so both pages act on the same room.
    data class TogetherRoomDetail(val roomId: String) : ScreenTarget()
    data class AddAdmin(val roomId: String) : ScreenTarget()
    object DownloadManager : ScreenTarget()
    object CacheClean : ScreenTarget()          // 清理缓存页面
    object CrashLog : ScreenTarget()            // 应用崩溃记录页面
    object AudioQualityInfo : ScreenTarget()   // 音质说明页面
    object RecentPlay : ScreenTarget()          // 最近播放页面
    object MasterExport : ScreenTarget()        // 母带导出页面
    object MasterQuotaUsage : ScreenTarget()    // 母带额度用量页面
    // When MyPage opens this page with no arguments, the import has no preset destination
    // playlist. PlaylistSettings opens it with its own id, cloud flag and name so imported songs
    // can go into that playlist.
    data class ExternalPlaylistImport(
        val targetPlaylistId: String? = null,
        val targetIsCloud: Boolean = true,
        val targetPlaylistName: String? = null
    ) : ScreenTarget()  // 外部歌单导入页面
    object ChatSettings : ScreenTarget()        // 群设置页面
    object MemberList : ScreenTarget()          // 成员列表页面
    object QrScan : ScreenTarget()              // 扫一扫页面
    object DualChannelLab : ScreenTarget()      // 双通道实验页面
    object Sponsor : ScreenTarget()             // 赞助作者页面
}


/**
 * Returns Forward when the destination is at the same or a deeper level than the source. Examples:
 * Home (0) to Search (1) gives Forward; PlaylistSettings (3) to PlaylistDetail (2) gives Backward;
 * Settings to Login (both 1) gives Forward because equal levels count as forward.
 */
internal fun getTransitionDirection(from: ScreenTarget, to: ScreenTarget): TransitionDir {
    // The when is an expression over the sealed class, so it must be exhaustive. Adding a new
    // ScreenTarget subclass will not compile until it is given a level here. Level 0 is the tab
    // host, 1 is reached straight from a tab, 2 is reached from a level-1 page, and 3 is reached
    // from level 2.
    fun order(s: ScreenTarget) = when (s) {
        is ScreenTarget.Home -> 0
        is ScreenTarget.Search, is ScreenTarget.Settings, is ScreenTarget.Login,
        is ScreenTarget.AudioEffect, is ScreenTarget.NativeAudioEffect, is ScreenTarget.QrScan -> 1
        is ScreenTarget.AccountSecurity, is ScreenTarget.Log, is ScreenTarget.ForgetPassword,
        is ScreenTarget.PlaylistDetail, is ScreenTarget.TogetherRoomDetail,
        is ScreenTarget.DownloadManager, is ScreenTarget.RecentPlay,
        is ScreenTarget.MasterExport, is ScreenTarget.MasterQuotaUsage,
        is ScreenTarget.PrivacyPolicy, is ScreenTarget.UserAgreement, is ScreenTarget.Feedback,
        is ScreenTarget.CacheClean, is ScreenTarget.CrashLog, is ScreenTarget.AudioQualityInfo,
        is ScreenTarget.ExternalPlaylistImport, is ScreenTarget.ChatSettings,
        is ScreenTarget.DualChannelLab, is ScreenTarget.Sponsor -> 2
        is ScreenTarget.PlaylistSettings, is ScreenTarget.AddAdmin,
        is ScreenTarget.MemberList -> 3
    }
    // The >= comparison makes sideways moves between pages at the same level animate as forward.
    return if (order(to) >= order(from)) TransitionDir.Forward else TransitionDir.Backward
}

/**
 * A vertical rail 88dp wide showing the same four tabs as BottomNavBar. The list position of a tab
 * is the index passed to onTabSelected and compared with selectedTab, so the order must match the
 * 0 to 3 branches under ScreenTarget.Home in RenderScreen.
 */
@Composable
internal fun SideNavBar(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    isAdminOrSuper: Boolean = false,
    modifier: Modifier = Modifier
) {
    // 与底部导航栏一致的图标
    val tabs = listOf(
        "首页" to IconsEx.Home(),
        "聊天" to IconsEx.Chat(),
        "听歌排行榜" to IconsEx.EmojiEvents(),
        "我的" to IconsEx.AccountCircle(),
    )
    // The background comes before statusBarsPadding, so the card colour fills the area under the
    // status bar while the tabs start below it; SpaceEvenly spreads the four tabs over the height
    // that remains.
    Column(
        modifier = modifier
            .width(88.dp)
            .fillMaxHeight()
            .background(DreamCard)
            .statusBarsPadding()
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.SpaceEvenly,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Destructuring splits each label and icon pair. A tab counts as selected only when its
        // index equals selectedTab, so a value outside 0 to 3 highlights no tab.
        tabs.forEachIndexed { index, (label, icon) ->
            val selected = selectedTab == index
            // clickable comes before padding, so the whole padded column is the tap target. Inside
            // it, the pill behind the icon uses the pink-to-purple gradient when selected and a
            // transparent gradient otherwise, which keeps both branches of the background the same
            // Brush type.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onTabSelected(index) }
                    .padding(vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // 选中状态：胶囊形背景高亮 ★
                Box(
                    modifier = Modifier
                        .size(56.dp, 32.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(
                            if (selected)
                                Brush.horizontalGradient(
                                    listOf(DreamPink, DreamPurple)
                                )
                            else
                                Brush.horizontalGradient(
                                    listOf(Color.Transparent, Color.Transparent)
                                )
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    // The label is reused as the content description. The icon is white when it
                    // sits on the selected gradient and light grey otherwise.
                    Icon(
                        painter = icon,
                        contentDescription = label,
                        modifier = Modifier.size(22.dp),
                        tint = if (selected) Color.White else DreamTextLight
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                // maxLines = 1 keeps the longest label on a single line inside the narrow rail.
                Text(
                    text = label,
                    color = if (selected) DreamPink else DreamTextLight,
                    fontSize = 11.sp,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * 统一页面渲染函数
 */
@Composable
internal fun RenderScreen(
    target: ScreenTarget,
    selectedTab: Int,
    initialKeyword: String,
    userSessionVersion: Int,
    isAdminOrSuper: Boolean,
    navigateTo: (ScreenTarget) -> Unit,
    navigateBack: () -> Unit,
    refreshUserSession: () -> Unit,
    onEnterRoom: (String) -> Unit,
    onInitialKeywordSet: (String) -> Unit,
    onSuspendRoom: (roomId: String, cloudImageUrl: String, roomName: String) -> Unit
) {
    // Picks the screen for the target. Every page gets navigateBack for its own back action, and
    // its other callbacks push new targets. After a successful login, the session is refreshed
    // before popping, so the page underneath sees the new userSessionVersion. ForgetPassword pops
    // on both back and completion. The last callback of PlaylistSettings pops twice, which also
    // leaves the detail page below it. Room, chat and member screens receive userSessionVersion so
    // they can react when the session changes.
    when (target) {
        // ── 独立页面 ───────────────
        is ScreenTarget.Search -> SearchScreen(navigateBack, { kw -> onInitialKeywordSet(kw) }, initialKeyword)
        is ScreenTarget.Settings -> SettingsScreen(
            navigateBack,
            { navigateTo(ScreenTarget.Log) },
            { navigateTo(ScreenTarget.AccountSecurity) },
            { navigateTo(ScreenTarget.PrivacyPolicy) },
            { navigateTo(ScreenTarget.UserAgreement) },
            { navigateTo(ScreenTarget.Feedback) },
            { navigateTo(ScreenTarget.CacheClean) },
            { navigateTo(ScreenTarget.AudioQualityInfo) },
            { navigateTo(ScreenTarget.CrashLog) },
            onAudioEffect = { navigateTo(ScreenTarget.AudioEffect) },
            onNativeAudioEffect = { navigateTo(ScreenTarget.NativeAudioEffect) },
            onMasterExport = { navigateTo(ScreenTarget.MasterExport) },
            onSponsor = { navigateTo(ScreenTarget.Sponsor) },
        )
        is ScreenTarget.Log -> LogScreen(navigateBack)
        is ScreenTarget.Login -> LoginScreen(navigateBack, { refreshUserSession(); navigateBack() }, { navigateTo(ScreenTarget.ForgetPassword) })
        is ScreenTarget.ForgetPassword -> ForgetPasswordScreen(navigateBack, navigateBack)
        is ScreenTarget.AudioEffect -> XimengAudioEffectScreen(navigateBack)
        is ScreenTarget.NativeAudioEffect -> CiyuanxiAudioEffectScreen(navigateBack)
        is ScreenTarget.AccountSecurity -> AccountSecurityScreen(navigateBack)
        is ScreenTarget.PrivacyPolicy -> PrivacyPolicyScreen(navigateBack)
        is ScreenTarget.UserAgreement -> UserAgreementScreen(navigateBack)
        is ScreenTarget.Feedback -> FeedbackScreen(navigateBack)
        is ScreenTarget.PlaylistDetail -> PlaylistDetailScreen(
            target.playlistId,
            target.isCloud,
            target.playlistName,
            navigateBack,
            { id, cloud, name ->
                navigateTo(
                    ScreenTarget.PlaylistSettings(
                        id,
                        cloud,
                        name
                    )
                )
            }
        )
        is ScreenTarget.PlaylistSettings -> PlaylistSettingsScreen(
            target.playlistId,
            target.isCloud,
            target.playlistName,
            navigateBack,
            { navigateTo(ScreenTarget.ExternalPlaylistImport(target.playlistId, target.isCloud, target.playlistName)) },
            { navigateBack(); navigateBack() }
        )
        is ScreenTarget.TogetherRoomDetail -> TogetherRoomDetailScreen(
            target.roomId,
            navigateBack,
            { rid, url, name -> onSuspendRoom(rid, url, name) },
            { roomId -> navigateTo(ScreenTarget.AddAdmin(roomId)) },
            sessionVersion = userSessionVersion
        )
        is ScreenTarget.AddAdmin -> AddAdminScreen(target.roomId, navigateBack, userSessionVersion)
        is ScreenTarget.DownloadManager -> DownloadManagerScreen(onBack = navigateBack)
        is ScreenTarget.CacheClean -> CacheCleanScreen(navigateBack)
        is ScreenTarget.CrashLog -> CrashLogScreen(navigateBack)
        is ScreenTarget.AudioQualityInfo -> AudioQualityInfoScreen(navigateBack)
        is ScreenTarget.RecentPlay -> RecentPlayScreen(navigateBack)
        is ScreenTarget.MasterExport -> MasterExportScreen(navigateBack)
        is ScreenTarget.MasterQuotaUsage -> MasterQuotaUsageScreen(navigateBack)
        is ScreenTarget.ExternalPlaylistImport -> ExternalPlaylistImportScreen(
            navigateBack,
            { pid, isCloud, name ->
                // 跳到歌单详情
                navigateTo(ScreenTarget.PlaylistDetail(pid, isCloud, name))
            },
            target.targetPlaylistId,
            target.targetIsCloud,
            target.targetPlaylistName
        )
        is ScreenTarget.ChatSettings -> ChatSettingsScreen(
            navigateBack,
            { navigateTo(ScreenTarget.MemberList) },
            sessionVersion = userSessionVersion
        )
        is ScreenTarget.MemberList -> MemberListScreen(navigateBack, sessionVersion = userSessionVersion)
        is ScreenTarget.QrScan -> QrScanScreen(navigateBack)
        is ScreenTarget.DualChannelLab -> DualChannelLabScreen(navigateBack)
        is ScreenTarget.Sponsor -> SponsorAuthorScreen(navigateBack)

        // ── 底部 Tab 页面 ────────────────────────────────
        is ScreenTarget.Home -> when (selectedTab) {
            // The second callback stores the keyword first and only then pushes Search, so
            // SearchScreen receives it through initialKeyword. The same onInitialKeywordSet is
            // handed to SearchScreen for keywords chosen there.
            0 -> HomeScreen(
                { navigateTo(ScreenTarget.Search) },
                { kw -> onInitialKeywordSet(kw); navigateTo(ScreenTarget.Search) },
                onQrScan = { navigateTo(ScreenTarget.QrScan) },
                onPlaylistDetail = { pid, isCloud, name ->
                    navigateTo(ScreenTarget.PlaylistDetail(pid, isCloud, name))
                },
                onLogin = { navigateTo(ScreenTarget.Login) },
                onRecentPlay = { navigateTo(ScreenTarget.RecentPlay) },
                onEnterRoom = onEnterRoom,
                sessionVersion = userSessionVersion
            )
            // Tab 1: the first callback opens the group settings page and the second opens Login;
            // the session version is passed through like on the other tabs.
            1 -> ChatScreen(
                { navigateTo(ScreenTarget.ChatSettings) },
                { navigateTo(ScreenTarget.Login) },
                sessionVersion = userSessionVersion
            )
            // Tab 2 only needs a way to reach Login, passed as the trailing lambda.
            2 -> RankingScreen { navigateTo(ScreenTarget.Login) }
            // Tab 3's arguments are positional, so their order must follow MyPage's parameter
            // list. ExternalPlaylistImport() is pushed with no target playlist. A selectedTab
            // outside 0 to 3 matches no branch, and nothing is drawn.
            3 -> MyPage(
                { navigateTo(ScreenTarget.Settings) },
                { navigateTo(ScreenTarget.Login) },
                { refreshUserSession() },
                { pid, isCloud, name -> navigateTo(ScreenTarget.PlaylistDetail(pid, isCloud, name)) },
                { navigateTo(ScreenTarget.DownloadManager) },
                { navigateTo(ScreenTarget.RecentPlay) },
                { navigateTo(ScreenTarget.ExternalPlaylistImport()) },
                { navigateTo(ScreenTarget.MasterQuotaUsage) },
                { navigateTo(ScreenTarget.DualChannelLab) },
                userSessionVersion
            )
        }
    }
}

/**
 * Fills the page with white and shows the title above a second fixed line, centred in light grey.
 */
@Composable
private fun PlaceholderScreen(title: String) {
    Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        Text("${title}\n敬请期待", fontSize = 16.sp, color = Color(0xFFCCCCCC), textAlign = TextAlign.Center)
    }
}

/**
 * ★ 底部迷你播放条
 */
@Composable
internal fun MiniPlayer(onCoverClick: () -> Unit = {}) {
    // The track, the playing flag and the progress are read once per composition and used below. A
    // null currentTrack hides the whole bar.
    val currentSong = MusicPlayer.currentTrack
    val isPlaying = MusicPlayer.isPlaying
    val progress = MusicPlayer.playProgress
    // The animation toggle decides between the sliding transitions and instant ones.
    val isAnimEnabled = PageAnimationSettings.enabled.value
    val screenInfo = rememberScreenInfo()

    // Enter slides up from a full bar height below its final place (initialOffsetY returns the
    // full height) on a spring, with a 220 ms fade-in.
    val enterTransition = if (isAnimEnabled) {
        slideInVertically(
            initialOffsetY = { it },
            animationSpec = spring(dampingRatio = 0.75f)
        ) + fadeIn(tween(220, easing = EaseInOutCubic))
    } else {
        // With animations off, a zero-length fade makes the bar appear at once while still using
        // AnimatedVisibility.
        fadeIn(tween(0))
    }

    // Exit slides down by the full height in 220 ms, and its fade ends after 180 ms, so the bar is
    // already invisible before the slide finishes.
    val exitTransition = if (isAnimEnabled) {
        slideOutVertically(
            targetOffsetY = { it },
            animationSpec = tween(220, easing = EaseInCubic)
        ) + fadeOut(tween(180, easing = EaseInCubic))
    } else {
        fadeOut(tween(0))
    }

    // AnimatedVisibility keeps the content composed during the exit animation, when currentSong is
    // already null. That is why the body below reads it with ?. and falls back to default texts.
    AnimatedVisibility(
        visible = currentSong != null,
        enter = enterTransition,
        exit = exitTransition,
    ) {
        // The bar uses the same navBarMaxWidth as BottomNavBar, so the two bars line up on wide
        // screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .contentMaxWidth(screenInfo.navBarMaxWidth)
                .shadow(4.dp, ambientColor = Color(0xFFE8E8F0), spotColor = Color(0xFFE8E8F0))
                .background(DreamCard),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // 顶部进度条（点击或拖动跳转）
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(14.dp)
                    .pointerInput(Unit) {
                        // Converts the tap position into a fraction of the strip's pixel width.
                        // For example, a tap at x = 75 on a 300 px strip seeks to 0.25. coerceIn
                        // keeps the result within 0 to 1.
                        detectTapGestures { offset ->
                            MusicPlayer.seekToProgress((offset.x / size.width).coerceIn(0f, 1f))
                        }
                    }
                    .pointerInput(Unit) {
                        // Each drag event seeks to the finger's current position. The result is
                        // clamped because a drag can move past either edge, giving a negative x or
                        // one larger than the width. Tap and drag are separate pointerInput
                        // blocks, and the Unit key keeps each gesture detector running across
                        // recompositions.
                        detectHorizontalDragGestures { change, _ ->
                            MusicPlayer.seekToProgress((change.position.x / size.width).coerceIn(0f, 1f))
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // The visible track is only 2dp tall inside the 14dp box, so the touch area is
                // larger than the line that is drawn.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(2.dp)
                        .background(Color(0xFFE8E8F0))
                ) {
                    // progress is used as a width fraction: 0.4 fills 40% of the track with the
                    // gradient.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(progress)
                            .height(2.dp)
                            .background(Brush.horizontalGradient(listOf(DreamPink, DreamPurple)))
                    )
                }
            }

            // 第二行：封面 + 歌名 + 播放/下一首按钮
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // 封面 ★
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFE8E8F0))
                        .clickable { onCoverClick() },
                    contentAlignment = Alignment.Center
                ) {
                    // isNullOrEmpty on the safe-call chain covers both a missing track and a
                    // missing or empty cover URL. In either case the music-note glyph is shown
                    // instead of loading an image.
                    if (!currentSong?.coverUrl.isNullOrEmpty()) {
                        AsyncImage(
                            model = currentSong?.coverUrl,
                            contentDescription = null,
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    } else {
                        Text("♪", fontSize = 18.sp, color = DreamTextLight)
                    }
                }

                Spacer(modifier = Modifier.width(10.dp))

                // 歌名 + 歌手
                Column(modifier = Modifier.weight(1f)) {
                    // weight(1f) on the parent column gives the texts all space left between the
                    // cover and the buttons, and the ellipsis trims long titles. The fallback
                    // title appears while the bar animates out.
                    Text(
                        currentSong?.name ?: "次元惜",
                        fontSize = 14.sp,
                        color = DreamText,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // The artist falls back to an empty string, so the line keeps its height even
                    // without an artist.
                    Text(
                        currentSong?.artist ?: "",
                        fontSize = 11.sp,
                        color = DreamTextLight,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }

                // 播放/暂停按钮
                IconButton(onClick = { MusicPlayer.togglePlayPause() }) {
                    // The icon follows the isPlaying value read at the top. A tap only asks
                    // MusicPlayer to toggle, and the icon changes on the next composition.
                    Icon(if (isPlaying) IconsEx.Pause() else IconsEx.PlayArrow(), contentDescription = null)
                }
                // 下一首按钮
                IconButton(onClick = { MusicPlayer.playNext() }) {
                    // Skipping is passed on to MusicPlayer.playNext; this bar keeps no queue of
                    // its own.
                    Icon(IconsEx.SkipNext(), contentDescription = null)
                }
            }
        }
    }
}

/**
 * 底部导航栏 — 响应式尺寸
 */
@Composable
internal fun BottomNavBar(selectedTab: Int, onTabSelected: (Int) -> Unit, isAdminOrSuper: Boolean = false) {
    // Screen info sets the bar's width cap, its height and whether the larger tablet icon and text
    // sizes are used.
    val screenInfo = rememberScreenInfo()
    val tabs = listOf(
        "首页" to IconsEx.Home(),
        "聊天" to IconsEx.Chat(),
        "听歌排行榜" to IconsEx.EmojiEvents(),
        "我的" to IconsEx.AccountCircle(),
    )
    // The outer box paints the card colour across the full capped width, including the area behind
    // the system navigation bar.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .contentMaxWidth(screenInfo.navBarMaxWidth)
            .background(DreamCard),
        contentAlignment = Alignment.TopStart
    ) {
        // navigationBarsPadding comes before height, so the inset is added on top of navBarHeight
        // and the tabs get the full navBarHeight above the system bar. The shadow is applied to
        // that inner area only.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .height(screenInfo.navBarHeight)
                .shadow(2.dp, ambientColor = Color(0xFFE8E8F0), spotColor = Color(0xFFE8E8F0)),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The same four tabs in the same order as SideNavBar, so an index means the same tab
            // in both bars and in RenderScreen.
            tabs.forEachIndexed { index, (label, icon) ->
                val selected = selectedTab == index
                // weight(1f) gives every tab an equal share of the row, and the whole column,
                // including its padding, is the tap target.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .clickable { onTabSelected(index) }
                        .padding(vertical = 4.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Icons are 26dp on tablets and larger and 22dp otherwise; pink marks the
                    // selected tab.
                    Icon(
                        painter = icon,
                        contentDescription = label,
                        modifier = Modifier.size(
                            if (screenInfo.deviceType.isTabletOrLarger()) 26.dp else 22.dp
                        ),
                        tint = if (selected) DreamPink else DreamTextLight
                    )
                    Spacer(modifier = Modifier.height(2.dp))
                    // Label size follows the same device check as the icon: 12sp on tablets and
                    // larger, 10sp otherwise.
                    Text(
                        text = label,
                        color = if (selected) DreamPink else DreamTextLight,
                        fontSize = if (screenInfo.deviceType.isTabletOrLarger()) 12.sp else 10.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    )
                }
            }
        }
    }
}
