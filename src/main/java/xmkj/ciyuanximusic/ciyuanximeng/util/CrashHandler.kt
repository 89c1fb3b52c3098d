/*
 * Installs a process-wide uncaught-exception handler that logs a crash to logcat, writes it as a
 * plain text report, and then passes the crash on to whichever default handler was installed
 * before it. The report goes to a named folder in external storage when that folder can be created
 * and written, otherwise to a crash_logs folder under the app's files directory. On a later
 * launch, flushPendingCrashLogs scans both folders, parses the type, message and stack sections
 * back out of each report, forwards them to StatsReporter.reportError and deletes each file once
 * forwarded. init must run before the crash it should catch, because the previous handler is
 * captured when the handler is constructed. The two reportError overloads forward non-fatal errors
 * to the same reporter and swallow any failure.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 全局未捕获异常处理器。
 * - 记录崩溃日志（logcat）
 * - 将崩溃写入外部存储（不可用时降级到 filesDir），下次 App 启动时通过 StatsReporter 上报
 */
class CrashHandler private constructor(private val context: Context) : Thread.UncaughtExceptionHandler {

    /**
     * Captured at construction, so this is whatever handler was installed before init; chaining to
     * it lets that handler still run after the report is written.
     */
    private val defaultHandler: Thread.UncaughtExceptionHandler? = Thread.getDefaultUncaughtExceptionHandler()

    companion object {
        private const val TAG = "CrashHandler"
        private const val EXTERNAL_CRASH_DIR_NAME = "惜梦崩溃日志"
        private const val FALLBACK_CRASH_DIR_NAME = "crash_logs"
        // 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms; only reports that fail during processing are
        // checked against this age.
        private const val MAX_CRASH_FILE_AGE_MS = 7 * 24 * 60 * 60 * 1000L  // 7 天

        fun init(context: Context) {
            // Keeps the application context rather than the caller's, so an Activity passed in is
            // not held for the life of the process.
            val handler = CrashHandler(context.applicationContext)
            // Replaces the process-wide default; calling init twice chains the second handler onto
            // the first, since each captures the handler installed before it, and one crash then
            // writes two reports.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }

        /**
         * 获取崩溃日志目录，优先外部存储，降级到内部存储
         */
        private fun getCrashLogDir(context: Context): File? {
            // 尝试外部存储
            try {
                val externalDir = File(Environment.getExternalStorageDirectory(), EXTERNAL_CRASH_DIR_NAME)
                if (!externalDir.exists()) {
                    val created = externalDir.mkdirs()
                    // mkdirs also returns false when the directory appeared in the meantime, so
                    // existence is checked again before falling back.
                    if (!created && !externalDir.exists()) {
                        Log.w(TAG, "外部存储目录创建失败，降级到 filesDir")
                        return getFallbackCrashDir(context)
                    }
                }

                // 测试可写性
                val testFile = File(externalDir, ".write_test")
                // Creating a real file probes write access, which an existence check alone would
                // not show; the probe is removed at once.
                if (testFile.createNewFile()) {
                    testFile.delete()
                    return externalDir
                }
                // createNewFile returns false when a leftover probe is already there, in which
                // case it is deleted and the directory is used as well.
                if (testFile.exists()) {
                    testFile.delete()
                    return externalDir
                }

                Log.w(TAG, "外部存储不可写，降级到 filesDir")
            } catch (e: Exception) {
                // Catches exceptions from Environment, mkdirs or the probe, such as a missing
                // storage permission, so the report falls through to internal storage instead of
                // being lost.
                Log.w(TAG, "外部存储访问异常，降级到 filesDir: ${e.message}")
            }

            return getFallbackCrashDir(context)
        }

        // Internal app storage needs no permission; the result of mkdirs is not checked, so a
        // failure would only surface when the report is written.
        private fun getFallbackCrashDir(context: Context): File {
            val fallbackDir = File(context.filesDir, FALLBACK_CRASH_DIR_NAME)
            if (!fallbackDir.exists()) fallbackDir.mkdirs()
            return fallbackDir
        }

        /** The crash files waiting to be reported, in both places writeCrashToFile may use. */
        fun pendingCrashLogFiles(context: Context): List<File> =
            listOf(File(Environment.getExternalStorageDirectory(), EXTERNAL_CRASH_DIR_NAME),
                File(context.applicationContext.filesDir, FALLBACK_CRASH_DIR_NAME))
                .flatMap { it.listFiles { f -> f.isFile && f.name.startsWith("crash_") && f.name.endsWith(".txt") }?.toList() ?: emptyList() }

        /**
         * App 启动时调用，扫描外部存储和内部存储的崩溃日志文件，通过 StatsReporter 上报。
         * 处理失败的文件保留，超过保留期限则删除。
         */
        fun flushPendingCrashLogs(context: Context) {
            // The outer try keeps any scan failure from escaping into app startup, and each file
            // has its own try so one bad report does not stop the rest.
            try {
                val dirs = mutableListOf<File>()

                // 扫描外部存储目录
                try {
                    // External storage access is guarded separately so a failure there still lets
                    // the internal folder be scanned.
                    val externalDir = File(Environment.getExternalStorageDirectory(), EXTERNAL_CRASH_DIR_NAME)
                    if (externalDir.exists()) dirs.add(externalDir)
                } catch (_: Exception) {}

                // 扫描内部存储目录
                val fallbackDir = File(context.applicationContext.filesDir, FALLBACK_CRASH_DIR_NAME)
                if (fallbackDir.exists()) dirs.add(fallbackDir)

                if (dirs.isEmpty()) return

                var totalFound = 0
                for (crashDir in dirs) {
                    // Matches only the crash_<millis>.txt names written by writeCrashToFile, so
                    // the .write_test probe and other files are ignored; listFiles returns null
                    // when the directory cannot be read, and that directory is skipped.
                    val files = crashDir.listFiles { f -> f.isFile && f.name.startsWith("crash_") && f.name.endsWith(".txt") }
                        ?: continue
                    if (files.isEmpty()) continue

                    totalFound += files.size
                    android.util.Log.d(TAG, "在 ${crashDir.absolutePath} 发现 ${files.size} 个待上报崩溃日志")

                    for (file in files) {
                        try {
                            val content = file.readText(Charsets.UTF_8)
                            var errorType = "UnknownError"
                            var errorMessage = ""
                            var errorStack = ""

                            // 从文件内容解析异常类型和消息
                            val lines = content.lineSequence()
                            // Every line is checked, so a later line with the same prefix
                            // overrides an earlier one, and a field keeps its default
                            // (UnknownError or empty) when its prefix never appears.
                            for (line in lines) {
                                when {
                                    line.startsWith("异常类型: ") -> errorType = line.substringAfter("异常类型: ").trim()
                                    line.startsWith("异常消息: ") -> errorMessage = line.substringAfter("异常消息: ").trim()
                                }
                            }

                            // The stack is cut between the two marker lines that writeCrashToFile
                            // prints; the slice keeps the stack header itself, and if either
                            // marker is missing or out of order the stack stays empty but the
                            // report is still sent.
                            val stackStart = content.indexOf("----- 堆栈跟踪 -----")
                            val stackEnd = content.indexOf("----- 设备信息 -----")
                            if (stackStart >= 0 && stackEnd > stackStart) {
                                errorStack = content.substring(stackStart, stackEnd).trim()
                            }

                            // 使用 StatsReporter 上报
                            StatsReporter.reportError(
                                errorType = errorType,
                                errorMessage = errorMessage,
                                errorStack = errorStack,
                                page = "crash"
                            )

                            // 上报后删除文件
                            if (file.delete()) {
                                android.util.Log.d(TAG, "崩溃日志已上报并删除: ${file.name}")
                            }
                        } catch (e: Exception) {
                            // Reached when reading or reporting throws; a report newer than
                            // MAX_CRASH_FILE_AGE_MS is kept and tried again on the next launch.
                            android.util.Log.e(TAG, "处理崩溃日志 ${file.name} 失败: ${e.message}", e)
                            // 文件损坏或读取失败，检查是否过期，过期则删除
                            if (System.currentTimeMillis() - file.lastModified() > MAX_CRASH_FILE_AGE_MS) {
                                file.delete()
                            }
                        }
                    }
                }

                if (totalFound == 0) {
                    android.util.Log.d(TAG, "无待上报崩溃日志")
                }
            } catch (e: Exception) {
                android.util.Log.e(TAG, "flushPendingCrashLogs 失败: ${e.message}", e)
            }
        }

        /**
         * 上报异常，委托给 StatsReporter。
         */
        fun reportError(error: Throwable, page: String = "") {
            try {
                // Uses the simple class name, whereas crash files record the fully qualified name.
                val errorType = error.javaClass.simpleName
                val errorMessage = error.message ?: "Unknown error"
                val errorStack = getStackTraceString(error)
                StatsReporter.reportError(errorType, errorMessage, errorStack, page)
            } catch (e: Exception) {
                // 静默失败
            }
        }

        /**
         * 上报自定义错误消息。
         */
        fun reportError(message: String, errorType: String = "CustomError", page: String = "") {
            try {
                // Custom errors carry no stack, so an empty string is sent in its place.
                StatsReporter.reportError(errorType, message, "", page)
            } catch (e: Exception) {
                // 静默失败
            }
        }

        // Renders the full printStackTrace output, causes included, into a string; if that throws,
        // only the throwable's toString is returned.
        private fun getStackTraceString(throwable: Throwable): String {
            return try {
                val sw = StringWriter()
                val pw = PrintWriter(sw)
                throwable.printStackTrace(pw)
                pw.flush()
                sw.toString()
            } catch (e: Exception) {
                throwable.toString()
            }
        }
    }

    /**
     * Runs on the crashing thread, and each step has its own catch of Throwable so that a failure
     * in logging or writing cannot stop control from reaching the previous default handler.
     */
    override fun uncaughtException(thread: Thread, throwable: Throwable) {
        try {
            Log.e(TAG, "===== 次元惜·音乐 崩溃 =====", throwable)
        } catch (_: Throwable) {}

        // 写入崩溃日志文件，下次启动时上报
        try {
            writeCrashToFile(thread, throwable)
        } catch (writeFailure: Throwable) {
            try {
                Log.e(TAG, "写入崩溃日志失败: ${writeFailure.message}", writeFailure)
            } catch (_: Throwable) {}
        }

        // 交给系统默认处理器
        defaultHandler?.uncaughtException(thread, throwable)
    }

    /**
     * Builds the whole report in memory and writes it in one call, so a failure while formatting
     * creates no file.
     */
    private fun writeCrashToFile(thread: Thread, throwable: Throwable) {
        try {
            // 获取崩溃日志目录（外部存储优先，降级到 filesDir）
            val crashDir = getCrashLogDir(context)
            if (crashDir == null) {
                Log.e(TAG, "无法创建崩溃日志目录，崩溃日志将丢失")
                return
            }

            val timestamp = System.currentTimeMillis()
            val dateStr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(Date(timestamp))
            // The millisecond timestamp keeps names distinct and matches the crash_*.txt filter
            // used by flushPendingCrashLogs.
            val fileName = "crash_$timestamp.txt"
            val file = File(crashDir, fileName)

            val sw = StringWriter()
            val pw = PrintWriter(sw)
            pw.println("===== 次元惜·音乐 崩溃日志 =====")
            pw.println("崩溃时间: $dateStr")
            pw.println("线程: ${thread.name} (id=${thread.id})")
            // These prefixes and the two ----- section markers are the exact strings that
            // flushPendingCrashLogs parses, so changing any of them breaks that parsing.
            pw.println("异常类型: ${throwable::class.java.name}")
            pw.println("异常消息: ${throwable.message ?: "Unknown error"}")
            pw.println("----- 堆栈跟踪 -----")
            // The trace, including any Caused by sections, sits between the stack and device
            // markers.
            throwable.printStackTrace(pw)
            pw.println("----- 设备信息 -----")
            pw.println("设备型号: ${android.os.Build.MODEL}")
            pw.println("设备品牌: ${android.os.Build.BRAND}")
            pw.println("系统版本: Android ${android.os.Build.VERSION.RELEASE} (SDK ${android.os.Build.VERSION.SDK_INT})")

            try {
                // Has its own catch of Throwable, so a lookup failure, or a NoSuchMethodError from
                // longVersionCode below API 28, only leaves out the version line.
                val pkgInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                val versionName = pkgInfo.versionName
                val versionCode = pkgInfo.longVersionCode
                pw.println("应用版本: $versionName ($versionCode)")
            } catch (_: Throwable) {}

            pw.flush()
            file.writeText(sw.toString(), Charsets.UTF_8)
            Log.w(TAG, "崩溃日志已写入: ${file.absolutePath}")
        } catch (e: Throwable) {
            // Because Throwable is caught here, the catch around this call in uncaughtException is
            // normally not reached.
            Log.e(TAG, "写入崩溃日志失败: ${e.message}", e)
        }
    }
}
