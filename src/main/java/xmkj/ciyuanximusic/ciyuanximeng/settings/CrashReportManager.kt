package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.runtime.MutableState

/** The crash logs CrashHandler keeps until they are reported. */
object CrashReportManager {
    /** Writes the number of crash logs not yet reported into [crashCount]. */
    suspend fun loadCrashCount(context: Context, crashCount: MutableState<Int>) = countCrashLogs(context, crashCount)
}
