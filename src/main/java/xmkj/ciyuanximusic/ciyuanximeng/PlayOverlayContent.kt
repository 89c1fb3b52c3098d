/*
 * Shows the player screen as a full-screen overlay and turns its callbacks into app state changes.
 * Back clears the activity's showPlay flag, next and previous go to MusicPlayer, and the download
 * and export actions clear showPlay before passing the shared nav stack and a target to
 * navigateTo.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import xmkj.ciyuanximusic.ciyuanximeng.MainActivity.Companion.navigateTo
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import xmkj.ciyuanximusic.ciyuanximeng.play.PlayScreen
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

/**
 * navStack and selectedTab belong to the caller, so writes here reach every reader of that state.
 */
class PlayOverlayContent(
    private val activity: MainActivity,
    private val navStack: MutableState<List<ScreenTarget>>,
    private val selectedTab: MutableState<Int>
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Box(
            modifier = Modifier
                .fillMaxSize()
                // Swallows taps so they don't reach the content underneath the overlay
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = { }
                ),
            contentAlignment = Alignment.TopStart
        ) {
            PlayScreen(
                onBack = { activity.showPlay = false },
                onNext = { MusicPlayer.playNext() },
                onPrev = { MusicPlayer.playPrevious() },
                onDownloadClick = {
                    activity.showPlay = false
                    navigateTo(navStack, ScreenTarget.DownloadManager)
                },
                onExportClick = {
                    activity.showPlay = false
                    navigateTo(navStack, ScreenTarget.MasterExport)
                },
                onTagClick = {
                    activity.showPlay = false
                    selectedTab.value = 1
                    navStack.value = listOf(ScreenTarget.Home(tab = 1))
                }
            )
        }
    }
}
