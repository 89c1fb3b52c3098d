/*
 * Applies a queue row's drag look to a graphics layer. Scale and shadow are fixed, and the
 * vertical offset and slight transparency apply only while dragging.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.unit.dp

internal class DragLayerStyle(
    private val scale: Float,
    private val elevation: Float,
    private val isDragging: Boolean,
    private val dragOffsetY: MutableFloatState
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(layer: GraphicsLayerScope) {
        layer.scaleX = scale; layer.scaleY = scale
        // Elevation is given in dp and converted to pixels using the layer's density.
        layer.shadowElevation = with(layer) { elevation.dp.toPx() }
        layer.translationY = if (isDragging) dragOffsetY.floatValue else 0f
        layer.alpha = if (isDragging) 0.92f else 1f
    }
}
