/*
 * Plays the screen's entrance animation, moving enterProgress from its current value to 1f over
 * 560 ms with FastOutSlowInEasing, suspending until done.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun cacheCleanEnterAnimation(
    enterProgress: Animatable<Float, AnimationVector1D>
) {
    enterProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 560,
            easing = FastOutSlowInEasing,
        ),
    )
}
