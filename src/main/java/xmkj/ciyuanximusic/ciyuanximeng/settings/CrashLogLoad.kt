/*
 * Reads the crash log files CrashHandler lists as pending, newest first, builds a CrashLogEntry
 * per file from labeled fields via parseField, then replaces the shared list and ends loading.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import xmkj.ciyuanximusic.ciyuanximeng.util.CrashHandler

internal fun loadCrashLogs(context: Context, crashLogs: SnapshotStateList<CrashLogEntry>, loading: MutableState<Boolean>) {
    // Newest files first by modification time, from every place CrashHandler writes to.
    val entries = CrashHandler.pendingCrashLogFiles(context)
        .sortedByDescending { it.lastModified() }
        .map { file ->
            val content = file.readText()
            // Fields are found by label in the raw text; the full text is kept as stackTrace.
            CrashLogEntry(
                file = file,
                fileName = file.name,
                crashTime = parseField(content, "崩溃时间:"),
                threadName = parseField(content, "线程:"),
                exceptionType = parseField(content, "异常类型:"),
                exceptionMessage = parseField(content, "异常消息:"),
                deviceModel = parseField(content, "设备型号:"),
                deviceBrand = parseField(content, "设备品牌:"),
                osVersion = parseField(content, "系统版本:"),
                appVersion = parseField(content, "应用版本:"),
                stackTrace = content,
            )
        }
    // Entries are built before clearing, so a read that throws leaves the old entries and loading
    // still true.
    crashLogs.clear()
    crashLogs.addAll(entries)
    loading.value = false
}
