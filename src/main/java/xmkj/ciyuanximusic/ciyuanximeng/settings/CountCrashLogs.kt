package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun countCrashLogs(context: Context, crashCount: MutableState<Int>) {
  // Listing runs on the IO dispatcher; only regular files named crash_*.txt count, so
  // subdirectories and other names are ignored.
  withContext(Dispatchers.IO) {
    val dir = File(context.filesDir, "crash_logs")
    // A missing directory yields null, counted as zero
    crashCount.value =
      dir
        .listFiles { f -> f.isFile && f.name.startsWith("crash_") && f.name.endsWith(".txt") }
        ?.size ?: 0
  }
}
