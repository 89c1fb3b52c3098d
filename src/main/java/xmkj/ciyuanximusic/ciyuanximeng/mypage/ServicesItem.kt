/*
 * Wraps ServicesCard in an AnimatedVisibility on the passed column scope, shown while animReady is
 * true, and forwards the three click callbacks to the card unchanged.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.ServicesItem(
    columnScope: ColumnScope,
    animOn: MutableState<Boolean>,
    animReady: MutableState<Boolean>,
    onDownloadManagerClick: () -> Unit,
    onRecentPlayClick: () -> Unit,
    onImportPlaylistClick: () -> Unit
) {
    // Both state values are read during composition, so flipping animReady starts the enter or
    // exit transition, whose specs are rebuilt from animOn on each recomposition.
    columnScope.AnimatedVisibility(
        visible = animReady.value,
        enter = slideInItemEnter(animOn.value, 180),
        exit = slideOutItemExit(animOn.value)
    ) {
        ServicesCard(
            onDownloadManagerClick = onDownloadManagerClick,
            onRecentPlayClick = onRecentPlayClick,
            onImportPlaylistClick = onImportPlaylistClick
        )
    }
}
