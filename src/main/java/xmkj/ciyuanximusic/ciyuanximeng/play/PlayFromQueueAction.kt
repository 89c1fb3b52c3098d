/*
 * Click handler for a queue row that plays the row's track and hides the queue.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

internal class PlayFromQueueAction(
    private val index: Int,
    private val dragFromIndex: MutableIntState,
    private val showQueue: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A value of -1 means no drag is in progress, so clicks during a drag are ignored.
        if (dragFromIndex.intValue == -1) {
            MusicPlayer.playTrackFromQueue(index); showQueue.value = false
        }
    }
}
