/*
 * Turns a horizontal drag on the mini player into seeks: the touch-down point and each later
 * pointer position become a fraction of the element's width, clamped to 0..1, and go to
 * MusicPlayer.seekToProgress.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

internal object MiniPlayerDragSeek : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val scope = this
        // Each drag change is consumed so enclosing handlers do not also act on it; a finger at
        // x=360 on a 300px bar gives 1.2, clamped to 1.
        scope.detectHorizontalDragGestures(
            onDragStart = { offset: Offset ->
                val width = scope.size.width.toFloat()
                val ratio = offset.x / width
                val clamped = ratio.coerceIn(0f, 1f)
                MusicPlayer.seekToProgress(clamped)
            },
            onHorizontalDrag = { change: PointerInputChange, _: Float ->
                change.consume()
                val width = scope.size.width.toFloat()
                val ratio = change.position.x / width
                val clamped = ratio.coerceIn(0f, 1f)
                MusicPlayer.seekToProgress(clamped)
            }
        )
    }
}
