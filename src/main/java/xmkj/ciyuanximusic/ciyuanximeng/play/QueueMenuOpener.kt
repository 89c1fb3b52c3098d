/*
 * Opens the queue menu for this row by storing its index and showing the menu.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class QueueMenuOpener(
    private val index: Int,
    private val dragFromIndex: MutableIntState,
    private val queueMenuIndex: MutableIntState,
    private val showQueueMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Does nothing while a drag is active, that is, while the index is not -1.
        if (dragFromIndex.intValue == -1) { queueMenuIndex.intValue = index; showQueueMenu.value = true }
    }
}
