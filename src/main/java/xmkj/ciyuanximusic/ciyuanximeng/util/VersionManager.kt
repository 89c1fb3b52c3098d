package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CopyOnWriteArrayList

/**
 * 版本管理：查询版本状态（get_version_status）、定时轮询并通知监听者、下载安装包。
 */
object VersionManager {

    interface VersionStatusListener {
        fun onVersionStatusChanged(info: AppApiService.VersionInfo)
    }

    private val listeners = CopyOnWriteArrayList<VersionStatusListener>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var pollingJob: Job? = null

    /** 当前安装的版本号（manifest 的 versionName） */
    private fun currentVersion(context: Context): String = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
    } catch (e: Exception) {
        "1.0.0"
    }

    suspend fun checkVersionStatus(context: Context): AppApiService.VersionInfo =
        AppApiService.getVersionStatus(currentVersion(context))

    fun addListener(listener: VersionStatusListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: VersionStatusListener) {
        listeners.remove(listener)
    }

    /** 每 [intervalMinutes] 分钟查询一次版本状态，并把结果交给所有监听者；重复调用只保留一个轮询 */
    fun startPolling(context: Context, intervalMinutes: Long) {
        val appContext = context.applicationContext
        pollingJob?.cancel()
        pollingJob = scope.launch {
            while (isActive) {
                delay(intervalMinutes * 60_000L)
                val info = checkVersionStatus(appContext)
                withContext(Dispatchers.Main) { listeners.forEach { it.onVersionStatusChanged(info) } }
            }
        }
    }

    /**
     * 下载安装包到缓存目录（FileProvider 的 cache-path），进度回调 (百分比, 已下载字节, 总字节)。
     * 失败返回 null。
     */
    suspend fun downloadApk(context: Context, url: String, onProgress: (Int, Long, Long) -> Unit): File? =
        withContext(Dispatchers.IO) {
            val file = File(context.cacheDir, "ciyuanxi_update.apk")
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                if (conn.responseCode != 200) return@withContext null
                val total = conn.contentLengthLong
                var done = 0L
                conn.inputStream.use { input ->
                    file.outputStream().use { out ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            val percent = if (total > 0) (done * 100 / total).toInt() else 0
                            onProgress(percent, done, total)
                        }
                    }
                }
                file
            } catch (e: Exception) {
                file.delete()
                null
            } finally {
                conn.disconnect()
            }
        }
}
