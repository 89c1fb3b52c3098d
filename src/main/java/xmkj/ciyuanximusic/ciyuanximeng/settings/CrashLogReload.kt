package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.CrashHandler

internal suspend fun reloadCrashLogs(context: Context, crashLogs: SnapshotStateList<CrashLogEntry>) {
    // Pending logs are reported first, and each one reported is deleted, so only those that could
    // not be reported are listed. Only the flush runs on IO; the reads run on the caller's dispatcher.
    withContext(Dispatchers.IO) { CrashHandler.flushPendingCrashLogs(context) }
    // The list is cleared before any file is read and then filled one entry at a time. If a read
    // throws, it stays partly filled. No file left leaves it empty.
    crashLogs.clear()
    CrashHandler.pendingCrashLogFiles(context)
        .sortedByDescending { it.lastModified() }
        .forEach { file ->
            val content = file.readText()
            crashLogs.add(
                CrashLogEntry(
                    file = file, fileName = file.name,
                    crashTime = parseField(content, "崩溃时间:"), threadName = parseField(content, "线程:"),
                    exceptionType = parseField(content, "异常类型:"), exceptionMessage = parseField(content, "异常消息:"),
                    deviceModel = parseField(content, "设备型号:"), deviceBrand = parseField(content, "设备品牌:"),
                    osVersion = parseField(content, "系统版本:"),
                    appVersion = parseField(content, "应用版本:"),
                    stackTrace = content,
                )
            )
        }
}
