/*
 * Shows the host's current message in a dark rounded pill near the top of the screen, sliding down
 * and fading in when a message is set and back up when it clears. Since currentMessage reads
 * Compose state, show and hide calls on the host recompose this view directly.
 */
package xmkj.ciyuanximusic.ciyuanximeng.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun DynamicIslandToast() {
    // Visibility follows the host state directly; the host's timer is what hides the toast, not
    // this composable.
    val visible = DynamicIslandHost.currentMessage != null

    // Offsets of -it start and end each slide one full content height above its resting place,
    // over 300 ms together with the fade.
    AnimatedVisibility(
        visible = visible,
        enter = slideInVertically(animationSpec = tween(300)) { -it } + fadeIn(animationSpec = tween(300)),
        exit = slideOutVertically(animationSpec = tween(300)) { -it } + fadeOut(animationSpec = tween(300))
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .statusBarsPadding()
                .padding(top = 8.dp)
                .pointerInput(Unit) {
                    // 消耗所有触摸事件，阻止穿透到下层页面
                },
            contentAlignment = Alignment.TopCenter
        ) {
            // The inner pill wraps its text, so its width follows the message length while the
            // outer box centers it.
            Box(
                modifier = Modifier
                    .wrapContentWidth()
                    .wrapContentHeight()
                    .clip(RoundedCornerShape(24.dp))
                    .background(Color.Black.copy(alpha = 0.85f))
                    .padding(horizontal = 20.dp, vertical = 10.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // During the exit animation the message is already null, so the pill shows an
                // empty string as it slides away.
                Text(
                    text = DynamicIslandHost.currentMessage ?: "",
                    color = Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}
