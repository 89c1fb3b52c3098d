/*
 * Shows a draggable round button that fills its parent with an invisible full-size box and floats
 * a 56 dp ball inside it. On the first layout with a non-zero width, the ball is placed near the
 * bottom-right corner and then scales in. Dragging moves it within the parent's bounds, and
 * releasing it snaps it to the nearer left or right edge. A tap calls onClick.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage


@Composable
fun RoomFloatingBall(
    visible: Boolean,
    coverUrl: String,
    onClick: () -> Unit
) {
    // When hidden, nothing is composed, so the remembered position is dropped and the ball starts
    // again at the corner when it reappears.
    if (!visible) return

    val density = LocalDensity.current
    // Parent size and offsets are in pixels, and offsets are measured from the top-left corner
    // because the ball is aligned TopStart.
    var parentWidthPx by remember { mutableStateOf(0) }
    var parentHeightPx by remember { mutableStateOf(0) }
    var offsetX by remember { mutableStateOf(0f) }
    var offsetY by remember { mutableStateOf(0f) }
    // Keeps the ball hidden until it has a computed position, and stops later layouts from moving
    // it back to the corner.
    var initialized by remember { mutableStateOf(false) }
    val ballSizeDp = 56.dp
    val ballSizePx = with(density) { ballSizeDp.toPx() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { coords ->
                parentWidthPx = coords.size.width
                parentHeightPx = coords.size.height
                // First layout: place the ball near the bottom-right corner
                if (!initialized && parentWidthPx > 0) {
                    // For example, at density 3 the ball is 168 px, so a 1080 px wide parent gives
                    // 1080 - 168 - 48 = 864 px.
                    offsetX = parentWidthPx - ballSizePx - with(density) { 16.dp.toPx() }
                    // At the same density, a 2340 px tall parent gives 2340 - 168 - 270 = 1902 px,
                    // leaving room above the bottom edge.
                    offsetY = parentHeightPx - ballSizePx - with(density) { 90.dp.toPx() }
                    initialized = true
                }
            }
    ) {
        // The lambda form of offset reads the offsets during placement, so each drag step moves
        // the ball without recomposing it.
        AnimatedVisibility(
            visible = initialized,
            modifier = Modifier
                .align(Alignment.TopStart)
                .offset { IntOffset(offsetX.toInt(), offsetY.toInt()) },
            enter = scaleIn(animationSpec = spring(dampingRatio = 0.5f)),
            exit = scaleOut()
        ) {
            Box(
                modifier = Modifier
                    .size(ballSizeDp)
                    .shadow(6.dp, CircleShape, ambientColor = DreamPink, spotColor = DreamPurple)
                    .clip(CircleShape)
                    .background(Brush.linearGradient(listOf(DreamPink, DreamPurple)))
                    .border(3.dp, Color.White, CircleShape)
                    .pointerInput(parentWidthPx, parentHeightPx) {
                        // Keyed on the parent size, the gesture detector restarts when the bounds
                        // change. The coerceAtLeast(0) keeps coerceIn from failing when the parent
                        // is smaller than the ball.
                        detectDragGestures(
                            onDrag = { change, dragAmount ->
                                change.consume()
                                offsetX = (offsetX + dragAmount.x).coerceIn(0f, (parentWidthPx - ballSizePx).coerceAtLeast(0f))
                                offsetY = (offsetY + dragAmount.y).coerceIn(0f, (parentHeightPx - ballSizePx).coerceAtLeast(0f))
                            },
                            onDragEnd = {
                                // Snap to the nearer horizontal edge
                                if (parentWidthPx > 0) {
                                    // The midpoint of the travel range decides the edge. With a
                                    // width of 1080 and a ball of 168, the midpoint is 456, so an
                                    // offset of 400 snaps to 0 and 500 snaps to 912.
                                    val stickX = if (offsetX < (parentWidthPx - ballSizePx) / 2f) 0f
                                    else (parentWidthPx - ballSizePx)
                                    offsetX = stickX
                                }
                                offsetY = offsetY.coerceIn(0f, (parentHeightPx - ballSizePx).coerceAtLeast(0f))
                            }
                        )
                    }
                    .clickable(onClick = onClick),
                contentAlignment = Alignment.Center
            ) {
                // Without a cover URL, a white note glyph is shown on the gradient instead of an
                // image.
                if (coverUrl.isNotEmpty()) {
                    AsyncImage(
                        model = coverUrl,
                        contentDescription = "返回房间",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Text("♪", color = Color.White, fontSize = 24.sp)
                }
            }
        }
    }
}
