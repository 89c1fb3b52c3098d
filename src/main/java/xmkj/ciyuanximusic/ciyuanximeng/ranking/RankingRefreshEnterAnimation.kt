/*
 * Reloads the ranking from the start and then plays an entrance animation. isRefreshing is raised
 * around a loadRankingPage call with rank 0 and reset true. Once that returns, enterProgress jumps
 * to 0.85 and animates to 1, so the animation only starts after the data call has completed.
 */
package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RankingRefreshEnterAnimation(
    private val enterProgress: Animatable<Float, AnimationVector1D>,
    private val isRefreshingState: MutableState<Boolean>,
    private val pageSize: Int,
    private val rankingList: SnapshotStateList<RankItem>,
    private val errorMsgState: MutableState<String>,
    private val totalState: MutableIntState,
    private val generatedAtState: MutableState<String>,
    private val hasMoreState: MutableState<Boolean>,
    private val myRankingState: MutableState<MyRanking?>
) {
    suspend operator fun invoke() {
        // Raised before the suspending fetch so observers can show a refresh in progress.
        isRefreshingState.value = true
        // Rank 0 with reset true mirrors the initial load. The success result is ignored, so the
        // animation plays even when the fetch fails.
        loadRankingPage(
            pageSize = pageSize,
            rankingList = rankingList,
            errorMsgState = errorMsgState,
            totalState = totalState,
            generatedAtState = generatedAtState,
            hasMoreState = hasMoreState,
            myRankingState = myRankingState,
            rank = 0,
            reset = true
        )
        // Cleared before the animation so the refresh indicator ends as soon as data returns, not
        // after the 360 ms.
        isRefreshingState.value = false
        // snapTo jumps with no animation, so progress starts 85% of the way in and only the last
        // 0.15 is animated.
        enterProgress.snapTo(0.85f)
        // animateTo suspends this call until progress reaches 1 after 360 ms, easing fast at first
        // and slowing near the end.
        enterProgress.animateTo(
            targetValue = 1f,
            animationSpec = tween(durationMillis = 360, easing = FastOutSlowInEasing)
        )
    }
}
