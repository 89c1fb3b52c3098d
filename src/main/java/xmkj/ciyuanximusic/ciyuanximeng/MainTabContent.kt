/*
 * Renders the bottom-tab area shown while a room is suspended: a weighted box picks one of four
 * screens from selectedTab, and BottomNavBar sits beneath it and writes back into the same state.
 * Most navigation callbacks in these screens only show a DynamicIslandHost notice instead of
 * navigating. Only the login paths and the MyPage session hook touch navStack, suspendedRoom or
 * userSessionVersion.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import xmkj.ciyuanximusic.ciyuanximeng.MainActivity.Companion.navigateBack
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity.Companion.navigateTo
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity.Companion.refreshUserSession
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatScreen
import xmkj.ciyuanximusic.ciyuanximeng.home.HomeScreen
import xmkj.ciyuanximusic.ciyuanximeng.mypage.MyPage
import xmkj.ciyuanximusic.ciyuanximeng.ranking.RankingScreen
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

// ── 底部 Tab 内容 ─────────────────────────
@Composable
internal fun AnimatedVisibilityScope.PixelRiseTabScreens(
    isAdminOrSuper    : Boolean,
    selectedTab       : MutableState<Int>,
    navStack          : MutableState<List<ScreenTarget>>,
    userSessionVersion: MutableState<Int>,
    suspendedRoom     : MutableState<SuspendedRoom?>
) {
    Column(
        modifier            = Modifier.fillMaxSize().background(DreamCard),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the content box all height left after the nav bar is measured, so the
        // bar stays at the bottom whatever the tab content is.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // A value outside 0..3 matches no branch, so the box stays empty while the bar still
            // shows.
            when (selectedTab.value) {
                0 -> HomeScreen(
                    onEnterRoom     = { _ -> DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onKeywordSearch = { _ -> DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") }
                )
                // Passing userSessionVersion.value means a change to that counter, for example
                // through MyPage's onSessionChanged, recomposes this screen with the new value.
                1 -> ChatScreen(
                    onChatSettings = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onLogin        = { navigateTo(navStack, ScreenTarget.Login) },
                    sessionVersion = userSessionVersion.value
                )
                // Unlike the other tabs, login here first clears suspendedRoom and calls
                // navigateBack before pushing Login, so the suspended room is dropped rather than
                // kept behind the login screen.
                2 -> RankingScreen(
                    onLogin = {
                        suspendedRoom.value = null
                        navigateBack(navStack)
                        navigateTo(navStack, ScreenTarget.Login)
                    }
                )
                // Among these tabs, onSessionChanged is the only callback that calls
                // refreshUserSession on the shared version state that both ChatScreen and MyPage
                // read.
                3 -> MyPage(
                    onSettings              = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onLogin                 = { navigateTo(navStack, ScreenTarget.Login) },
                    onSessionChanged        = { refreshUserSession(userSessionVersion) },
                    onPlaylistDetail        = { _, _, _ -> DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onDownloadManager       = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onRecentPlay            = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onExternalPlaylistImport = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    sessionVersion          = userSessionVersion.value
                )
            }
        }
        // Choosing a tab only writes selectedTab, and the when above then shows the new screen on
        // the next recomposition.
        BottomNavBar(
            selectedTab    = selectedTab.value,
            onTabSelected  = { selectedTab.value = it },
            isAdminOrSuper = isAdminOrSuper
        )
    }
}
