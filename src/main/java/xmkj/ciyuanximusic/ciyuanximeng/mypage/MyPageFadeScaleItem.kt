/*
 * Builds a lazy-list item whose column-scoped AnimatedVisibility fades and scales its content,
 * showing it while animReady is true and choosing real or zero-length transitions from animOn.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInCubic
import androidx.compose.animation.core.EaseInOutCubic
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MyPageFadeScaleItem(
    private val columnScope: ColumnScope,
    private val animOn: MutableState<Boolean>,
    private val animReady: MutableState<Boolean>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {

        // 二、配音定制
        columnScope.AnimatedVisibility(
            visible = animReady.value,
            enter = if (animOn.value) { fadeIn(animationSpec = tween(400, 340, easing = EaseInOutCubic)) + scaleIn(animationSpec = tween(360, 340, easing = EaseOutBack), initialScale = .98f) } else { fadeIn(animationSpec = tween(0)) },
            exit = if (animOn.value) { fadeOut(animationSpec = tween(220, easing = EaseInCubic)) + scaleOut(animationSpec = tween(220, easing = EaseInCubic), targetScale = .98f) } else { fadeOut(animationSpec = tween(0)) },
        ) { }

    }
}
