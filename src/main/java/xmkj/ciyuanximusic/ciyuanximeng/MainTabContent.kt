package xmkj.ciyuanximusic.ciyuanximeng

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
        // weight(1f) gives the tab content all height left after BottomNavBar, keeping the bar at
        // the bottom.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            // Only indexes 0 to 3 draw content; any other value leaves the box empty while
            // BottomNavBar still shows.
            when (selectedTab.value) {
                // Most actions here only show the notice telling the user a room is suspended and
                // must be returned to or exited first, instead of navigating.
                0 -> HomeScreen(
                    onRoomClick     = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onMusicPlay     = { _ -> DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") }
                )
                1 -> ChatScreen(
                    onOpenMyPage  = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onNavigateTop = { navigateTo(navStack, ScreenTarget.Login) },
                    sessionVersion = userSessionVersion.value
                )
                // Clears the suspended room before changing the stack, then pops one entry and
                // pushes Login, in that order.
                2 -> RankingScreen(
                    onNavigateHome = {
                        suspendedRoom.value = null
                        navigateBack(navStack)
                        navigateTo(navStack, ScreenTarget.Login)
                    }
                )
                // onAccountChanged refreshes the same counter that ChatScreen and MyPage receive
                // as sessionVersion.
                3 -> MyPage(
                    onMyCreatedRooms        = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onMyMusic               = { navigateTo(navStack, ScreenTarget.Login) },
                    onAccountChanged        = { refreshUserSession(userSessionVersion) },
                    onOpenSuggest           = { _, _, _ -> DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onUpgradeToCloud        = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onDiscordCommunity      = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    onNeteaseSwitchRequest  = { DynamicIslandHost.show("挂起房间中，请先返回房间或退出房间 🎵") },
                    sessionVersion          = userSessionVersion.value
                )
            }
        }
        BottomNavBar(
            selected   = selectedTab.value,
            onSelected = { selectedTab.value = it },
            isAdmin    = isAdminOrSuper
        )
    }
}
