package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.CrashHandler

suspend fun reloadCrashLogs(context: Context, crashLogs: SnapshotStateList<CrashLogEntry>) {
    // Pending logs are written out before the directory is listed so that they show up. Only the
    // flush runs on IO, and the reads below run on the caller's dispatcher.
    withContext(Dispatchers.IO) { CrashHandler.flushPendingCrashLogs(context) }
    val dir = File(context.filesDir, "crash_logs")
    // The list is cleared before any file is read and then filled one entry at a time. If a read
    // throws, it stays partly filled. A missing directory leaves it empty.
    crashLogs.clear()
    dir.listFiles { f -> f.isFile && f.name.startsWith("crash_") && f.name.endsWith(".txt") }
        ?.sortedByDescending { it.lastModified() }
        ?.forEach { file ->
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
