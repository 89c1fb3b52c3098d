/*
 * Wraps a click callback as a composable lambda that takes an AnimatedVisibilityScope and renders
 * DualChannelLabEntry, leaving the scope unused.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable

internal class MyPageDualChannelLabContent(
    private val onDualChannelLabClick: () -> Unit,
) : @Composable (AnimatedVisibilityScope) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedVisibilityScope) {
        DualChannelLabEntry(onClick = onDualChannelLabClick)
    }
}
