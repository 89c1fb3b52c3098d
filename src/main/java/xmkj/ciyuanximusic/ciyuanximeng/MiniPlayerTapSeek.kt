/*
 * Seeks the player to the tapped point, taken as a fraction of the element's width.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

internal object MiniPlayerTapSeek : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val scope = this
        scope.detectTapGestures { tapOffset ->
            val width = scope.size.width.toFloat()
            val ratio = tapOffset.x / width
            // Clamping keeps the fraction within 0..1; a tap at x=150 on a 300px-wide bar seeks to
            // 0.5.
            val clamped = ratio.coerceIn(0f, 1f)
            MusicPlayer.seekToProgress(clamped)
        }
    }
}
