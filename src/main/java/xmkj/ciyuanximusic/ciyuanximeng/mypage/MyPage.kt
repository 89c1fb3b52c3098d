/*
 * Builds the Me tab: a user header, listening and quota stats, service shortcuts, lab entries, and
 * the merged list of local and cloud playlists. It also holds the light colour palette and the
 * item enter and exit transitions that its sub-pages share. MyPage keeps version counters, syncs
 * user info once on entry when signed in, and reloads playlists through loadUnifiedPlaylists when
 * sessionVersion or its own playlistsVersion changes. The cards read UserSession, PlaybackTracker
 * and MasterQuotaManager inside remember blocks keyed by compositeKey, so they pick up new values
 * only when one of those versions moves. All navigation leaves through callbacks passed in by the
 * caller.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.search.UnifiedPlaylistItem
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterQuotaManager
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackTracker
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

// 浅色配色（我的页及其二级页共用）
internal val LightBg = Color(0xFFFAFAFF)
internal val LightCard = Color(0xFFFFFFFF)
internal val LightSurface = Color(0xFFF5F5FA)
internal val LightBorder = Color(0xFFE8E8F0)
internal val LightTextPrimary = Color(0xFF2A2A3A)
internal val LightTextSecondary = Color(0xFF6A6A8A)
internal val LightTextMuted = Color(0xFF9A9AB0)
internal val LightAccent = Color(0xFFFF6B8A)
internal val AccentGold = Color(0xFFFFB84D)
internal val AccentRed = Color(0xFFE5484D)

/** Each item of the page slides up and fades in after its own delay, or shows at once with animations off. */
internal fun slideInItemEnter(animOn: Boolean, delayMs: Int): EnterTransition =
    if (animOn) fadeIn(tween(400, delayMs, EaseInOutCubic)) + slideInVertically(tween(400, delayMs, EaseInOutCubic)) { it / 8 }
    else fadeIn(tween(0))

/**
 * Exit fades out over 220 ms with ease-in; with animations off, a zero-length fade removes the
 * item at once.
 */
internal fun slideOutItemExit(animOn: Boolean): ExitTransition =
    if (animOn) fadeOut(tween(220, easing = EaseInCubic)) else fadeOut(tween(0))

/**
 * Hosts the Me tab. Every navigation goes out through these callbacks, and a new sessionVersion
 * from the caller reloads the playlists and changes compositeKey.
 */
@Composable
fun MyPage(
    onSettings: () -> Unit = {},
    onLogin: () -> Unit = {},
    onSessionChanged: () -> Unit = {},
    onPlaylistDetail: (String, Boolean, String?) -> Unit = { _, _, _ -> },
    onDownloadManager: () -> Unit = {},
    onRecentPlay: () -> Unit = {},
    onExternalPlaylistImport: () -> Unit = {},
    onMasterQuotaUsage: () -> Unit = {},
    onDualChannelLab: () -> Unit = {},
    sessionVersion: Int = 0
) {
    val animOn = PageAnimationSettings.enabled
    // False on the first composition and set true by the first LaunchedEffect, so the item
    // wrappers first receive false and then true.
    val animReady = remember { mutableStateOf(false) }
    val showCreateSheet = remember { mutableStateOf(false) }
    // Bumped when a playlist is created, which re-keys the playlist load below.
    val playlistsVersion = remember { mutableIntStateOf(0) }
    val playlists = remember { mutableStateOf(emptyList<UnifiedPlaylistItem>()) }
    // UserSession is read through plain getters: these versions tell the cards when to read again
    val compositeKey = sessionVersion + UserSession.dataVersion + PlaybackTracker.dataVersion + MasterQuotaManager.dataVersion
    val isLoggedIn = UserSession.isLoggedIn

    // Runs once each time MyPage enters the composition.
    LaunchedEffect(Unit) { animReady.value = true }
    // Avatar, background, stats, quota and role as the server has them now
    LaunchedEffect(Unit) {
        // Signed out, nothing is synced. Signed in, notifyDataChanged is called only after
        // syncUserInfo returns, so any re-read it triggers sees the synced values, and
        // onSessionChanged then lets the caller react.
        if (UserSession.isLoggedIn) {
            syncUserInfo(UserSession.ciyuanxiId, UserSession.token)
            UserSession.notifyDataChanged()
            onSessionChanged()
        }
    }
    // Reloads on entry and whenever sessionVersion or playlistsVersion changes; the previous list
    // stays on screen until the new one is assigned.
    LaunchedEffect(sessionVersion, playlistsVersion.intValue) {
        playlists.value = loadUnifiedPlaylists()
    }

    Column(modifier = Modifier.fillMaxSize().background(LightBg).statusBarsPadding()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The first five items are the cards, each given the column scope, the animation flag
            // and the readiness state. The playlist header and playlist rows follow them.
            item { UserHeaderItem(this@Column, animOn, animReady, isLoggedIn, UserSession.username, compositeKey, onLogin, onSettings) }
            item { StatsItem(this@Column, animOn, animReady, isLoggedIn, compositeKey, onMasterQuotaUsage) }
            item { ServicesItem(this@Column, animOn, animReady, onDownloadManager, onRecentPlay, onExternalPlaylistImport) }
            item { MyPageDualChannelLabItem(this@Column, animOn, animReady, onDualChannelLab)(this) }
            item { MyPageFadeScaleItem(this@Column, animOn, animReady)(this) }
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("我的歌单", color = LightTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Row(
                        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(LightAccent.copy(alpha = 0.1f))
                            .clickable { showCreateSheet.value = true }.padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(IconsEx.Add(), null, modifier = Modifier.size(16.dp), tint = LightAccent)
                        Text("新建歌单", color = LightAccent, fontSize = 13.sp)
                    }
                }
            }
            // Keys are unique across sources because loadUnifiedPlaylists prefixes cloud ids with
            // cloud_, while local items keep their own ids.
            items(playlists.value, key = { it.id }) { p ->
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(LightCard)
                        .border(0.5.dp, LightBorder, RoundedCornerShape(14.dp))
                        .clickable { onPlaylistDetail(if (p.isCloud) p.cloudId.toString() else p.id, p.isCloud, p.name) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(if (p.isCloud) IconsEx.Cloud() else IconsEx.Smartphone(), null, modifier = Modifier.size(20.dp), tint = LightAccent)
                    Spacer(Modifier.width(12.dp))
                    Text(p.name, color = LightTextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text("${p.songCount}首", color = LightTextMuted, fontSize = 12.sp)
                }
            }
        }
    }

    // onCreated closes the sheet and bumps playlistsVersion, which re-runs the load above so the
    // new playlist appears.
    if (showCreateSheet.value) {
        CreatePlaylistSheet(
            onDismiss = { showCreateSheet.value = false },
            onCreated = { showCreateSheet.value = false; playlistsVersion.intValue++ }
        )
    }
}

/**
 * Header with avatar, optional blurred background, name and id. The whole header acts as a login
 * button only while signed out, and the settings icon is always clickable.
 */
@Composable
internal fun UserHeaderCard(
    isLoggedIn: Boolean,
    username: String,
    compositeKey: Int,
    onLoginClick: () -> Unit,
    onSettingsClick: () -> Unit
) {
    // These four reads happen again only when compositeKey changes, not on every recomposition.
    val avatarUrl = remember(compositeKey) { UserSession.avatarUrl }
    val backgroundUrl = remember(compositeKey) { UserSession.backgroundUrl }
    val blur = remember(compositeKey) { UserSession.backgroundBlur }
    val ciyuanxiId = remember(compositeKey) { UserSession.ciyuanxiId }
    Box(modifier = Modifier.fillMaxWidth().height(150.dp).clip(RoundedCornerShape(20.dp))
        .background(Brush.linearGradient(listOf(LightAccent.copy(alpha = 0.25f), AccentGold.copy(alpha = 0.2f))))) {
        // When signed out or without a background URL, the gradient shows instead.
        if (isLoggedIn && backgroundUrl.isNotEmpty()) {
            // backgroundBlur is used as a dp radius, so a value of 8 blurs by 8.dp.
            AsyncImage(model = backgroundUrl, contentDescription = "背景", contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().blur(blur.dp))
        }
        Row(
            modifier = Modifier.fillMaxSize().clickable(enabled = !isLoggedIn) { onLoginClick() }.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(modifier = Modifier.size(64.dp).clip(CircleShape).background(LightAccent), contentAlignment = Alignment.Center) {
                // A missing avatar URL, or a signed-out user, shows the white person icon on the
                // accent circle.
                if (isLoggedIn && avatarUrl.isNotEmpty()) {
                    AsyncImage(model = avatarUrl, contentDescription = "头像", contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    Icon(Icons.Filled.Person, null, modifier = Modifier.size(36.dp), tint = Color.White)
                }
            }
            Spacer(Modifier.width(16.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(if (isLoggedIn) username else "点击登录", color = LightTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                if (isLoggedIn) Text("次惜号：$ciyuanxiId", color = LightTextSecondary, fontSize = 12.sp)
            }
        }
        // Drawn last, so it sits above the clickable row in the top-right corner and receives its
        // own clicks.
        Icon(Icons.Filled.Settings, "设置", tint = LightTextSecondary,
            modifier = Modifier.align(Alignment.TopEnd).padding(12.dp).size(24.dp).clickable { onSettingsClick() })
    }
}

/**
 * Three equal columns for listen time, distinct songs and quota; only the quota column is
 * clickable.
 */
@Composable
internal fun StatsCard(isLoggedIn: Boolean, compositeKey: Int, onMasterQuotaUsageClick: () -> Unit) {
    // When signed out, listen time and song count show 0, but the quota is still read from
    // MasterQuotaManager.
    val listen = remember(compositeKey) { if (isLoggedIn) UserSession.listenDuration else 0 }
    val songs = remember(compositeKey) { if (isLoggedIn) UserSession.uniqueSongsCount else 0 }
    val quota = remember(compositeKey) { MasterQuotaManager.getQuota() }
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)).padding(vertical = 16.dp)
    ) {
        // Each Triple holds a value, a label and an optional click. The nulls leave the first two
        // columns plain, and a song count of 120 shows as 120首.
        listOf(Triple(PlaybackTracker.formatTotalListenDuration(listen), "听歌时长", null), Triple("${songs}首", "听过的歌", null), Triple("$quota", "母带下载券", onMasterQuotaUsageClick))
            .forEach { (value, label, onClick) ->
                Column(
                    modifier = Modifier.weight(1f).then(if (onClick != null) Modifier.clickable { onClick() } else Modifier),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(value, color = LightTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    Text(label, color = LightTextMuted, fontSize = 11.sp)
                }
            }
    }
}

/**
 * Three shortcut buttons of equal width, each a gradient circle with an icon and a title. A
 * subtitle appears only when desc is non-empty.
 */
@Composable
internal fun ServicesCard(onDownloadManagerClick: () -> Unit, onRecentPlayClick: () -> Unit, onImportPlaylistClick: () -> Unit) {
    val services = listOf(
        ServiceItem(Icons.Filled.Download, "下载管理", onClick = onDownloadManagerClick),
        ServiceItem(Icons.Filled.History, "最近播放", onClick = onRecentPlayClick),
        ServiceItem(Icons.Filled.PlaylistAdd, "导入歌单", onClick = onImportPlaylistClick)
    )
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)).padding(vertical = 16.dp)
    ) {
        services.forEach { s ->
            Column(modifier = Modifier.weight(1f).clickable { s.onClick() }, horizontalAlignment = Alignment.CenterHorizontally) {
                // colorA and colorB come from ServiceItem's defaults, since the list above passes
                // neither.
                Box(
                    modifier = Modifier.size(44.dp).clip(CircleShape).background(Brush.linearGradient(listOf(s.colorA, s.colorB))),
                    contentAlignment = Alignment.Center
                ) { Icon(s.icon, null, modifier = Modifier.size(22.dp), tint = Color.White) }
                Spacer(Modifier.height(6.dp))
                Text(s.title, color = LightTextPrimary, fontSize = 13.sp)
                if (s.desc.isNotEmpty()) Text(s.desc, color = LightTextMuted, fontSize = 10.sp)
            }
        }
    }
}

/**
 * Full-width row that opens the lab through onClick; the trailing arrow is only decoration.
 */
@Composable
internal fun DualChannelLabEntry(onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)).clickable { onClick() }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icons.Filled.GraphicEq, null, modifier = Modifier.size(24.dp), tint = LightAccent)
        Spacer(Modifier.width(12.dp))
        Text("双链实验室", color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
        Icon(IconsEx.ArrowRight(), null, modifier = Modifier.size(18.dp), tint = LightTextMuted)
    }
}

/** The local playlists, then the signed-in account's cloud ones: the list the Me tab and Home show. */
internal suspend fun loadUnifiedPlaylists(): List<UnifiedPlaylistItem> {
    // Local entries carry isCloud false and cloudId 0, and their song count is the size of their
    // song list.
    val local = LocalPlaylistManager.getAllPlaylists().map {
        UnifiedPlaylistItem(it.id, it.name, it.description, it.coverLocalPath, it.songs.size, false, 0)
    }
    // Signed out, no request is made. A failed request also yields an empty cloud list, so callers
    // see both cases the same way.
    val cloud = if (!UserSession.isLoggedIn) emptyList()
    else PlaylistApi.getPlaylists(UserSession.ciyuanxiId).getOrDefault(emptyList()).map {
        // Cloud ids are prefixed with cloud_ to keep them apart from local ids as list keys, and
        // the raw id is kept as cloudId for opening the playlist.
        UnifiedPlaylistItem("cloud_${it.id}", it.name, it.description, it.coverUrl, it.songCount, true, it.id, it.isFavorite)
    }
    // Local playlists come first, then cloud ones, each in the order its source returned them.
    return local + cloud
}
