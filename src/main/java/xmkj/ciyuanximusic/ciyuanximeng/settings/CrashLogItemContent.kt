/*
 * Renders one crash-log row and wires its card to shared state: the crashLogs list and
 * expandedIndex, where -1 means no row is open. Toggling opens or closes this row; deleting drops
 * the file and entry.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

@Composable
internal fun LazyItemScope.CrashLogItemContent(
    crashLogs: SnapshotStateList<CrashLogEntry>,
    expandedIndex: MutableState<Int>,
    index: Int
) {
    val entry = crashLogs[index]
    val isExpanded = expandedIndex.value == index
    val toggleExpanded = remember(isExpanded, index) {
        {
            expandedIndex.value = if (isExpanded) -1 else index
        }
    }
    val deleteCrashLog = remember(entry, index) {
        {
            entry.file.delete()
            crashLogs.removeAt(index)
            // Removal shifts later rows down, so the open index follows: deleting row 2 while row
            // 5 is open leaves row 4 open.
            if (expandedIndex.value == index) {
                expandedIndex.value = -1
            } else if (expandedIndex.value > index) {
                expandedIndex.value -= 1
            }
        }
    }

    CrashLogCard(
        entry = entry,
        isExpanded = isExpanded,
        onToggleExpanded = toggleExpanded,
        onDelete = deleteCrashLog
    )
}
