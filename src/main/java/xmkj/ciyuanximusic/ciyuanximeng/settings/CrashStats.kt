/*
 * Renders a row of chips summarizing the crash log list: a total count, plus a second chip
 * counting entries whose device brand is HUAWEI or HONOR.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.CrashStats(crashLogs: SnapshotStateList<CrashLogEntry>) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        StatChip("共 ${crashLogs.size} 条", CrashOrange)
        // Case is ignored, so brands "Huawei", "HUAWEI" and "honor" across three entries give 3.
        val huaweiCount = crashLogs.count {
            it.deviceBrand.equals("HUAWEI", ignoreCase = true) || it.deviceBrand.equals("HONOR", ignoreCase = true)
        }
        // At 0 the second chip is omitted, leaving only the total.
        if (huaweiCount > 0) StatChip("华为 $huaweiCount 条", CrashRed)
    }
}
