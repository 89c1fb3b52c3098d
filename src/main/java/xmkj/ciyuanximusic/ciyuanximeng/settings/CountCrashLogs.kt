package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.CrashHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun countCrashLogs(context: Context, crashCount: MutableState<Int>) {
  // Listing runs on the IO dispatcher; only regular files named crash_*.txt count, in every
  // place CrashHandler writes to.
  withContext(Dispatchers.IO) {
    crashCount.value = CrashHandler.pendingCrashLogFiles(context).size
  }
}
