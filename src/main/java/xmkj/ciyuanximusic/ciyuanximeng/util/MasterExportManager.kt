/*
 * Keeps a persisted list of master-export tasks and publishes it as a StateFlow, with each task
 * keyed by a sanitized track id plus master type. init must run first: it stores the application
 * context, restores tasks from SharedPreferences, turns interrupted ones into FAILED and restarts
 * those still PENDING. Public calls change the list through updateTask or by assigning a new list,
 * then saveTasks writes the whole list as JSON. startExport registers one lazily started coroutine
 * per task id in exportJobs, so cancel, retry and delete can stop it. The helpers stream a URL
 * into a file and an audio file into raw PCM, checking for cancellation and reporting progress.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONArray
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

object MasterExportManager {

    private const val TAG = "MasterExport"
    /**
     * Set only by init; saveTasks checks isInitialized, so calls made before init skip
     * persistence.
     */
    internal lateinit var appContext: Context

    // ── 数据类型 ──

    enum class MasterType(val label: String, val nativeType: Int) {
        /**
         * saveTasks stores the constant's name, not its label, and loadTasks parses it back, so
         * renaming a constant makes stored tasks fall back to CIYUANXI_MASTER.
         */
        CIYUANXI_MASTER("次惜母带", 0),
        ZHEN_MASTER("次惜·臻母带", 1),
        PANORAMA_MASTER("次惜·全景母带", 2),
        AI_MASTER("次惜·AI母带", 3),
        EXCLUSIVE_AI_MASTER("次惜·独家AI母带", 4),
        CIYUANXI_VIPER_MASTER("次惜蝰蛇", 5)
    }

    /**
     * DOWNLOADING, DECODING and PROCESSING count as active: retryExport ignores them and loadTasks
     * turns them into FAILED. COMPLETED, FAILED and CANCELLED are the set that clearCompletedTasks
     * removes.
     */
    enum class ExportStatus { PENDING, DOWNLOADING, DECODING, PROCESSING, COMPLETED, FAILED, CANCELLED }

    /**
     * Immutable; changes are made with copy inside updateTask. trackId keeps the raw id, while id
     * uses the sanitized form, because temp file names are built from it.
     */
    data class MasterExportTask(
        val id: String,
        val trackId: String,
        val trackName: String,
        val trackArtist: String,
        val trackCoverUrl: String,
        val masterType: MasterType,
        val sourceUrl: String,
        val status: ExportStatus,
        val progress: Int = 0,
        val outputPath: String? = null,
        val error: String? = null,
        val createdAt: Long = System.currentTimeMillis(),
        val speedBps: Long = 0
    )

    // ── 状态流 ──

    private val _tasks = MutableStateFlow<List<MasterExportTask>>(emptyList())
    val tasks: StateFlow<List<MasterExportTask>> = _tasks.asStateFlow()

    /**
     * SupervisorJob keeps one failed export from cancelling the scope or the other exports.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Holds the current job for each task id, so a restart can cancel the old run and
     * cancel/delete can stop a running one.
     */
    internal val exportJobs = ConcurrentHashMap<String, Job>()
    // 同一时间只允许 1 个导出任务运行，其余排队
    internal val exportSemaphore = Semaphore(1)

    // ── 初始化 ──

    fun init(context: Context) {
        /**
         * Keeping the application context, not the caller's, avoids holding an Activity beyond its
         * lifetime.
         */
        appContext = context.applicationContext

        loadTasks()
        /**
         * Only PENDING tasks are restarted; tasks that loadTasks turned from an active state into
         * FAILED wait for retryExport.
         */
        _tasks.value.filter { it.status == ExportStatus.PENDING }.forEach { startExport(it) }
    }

    // ── 对外接口 ──

    /**
     * 入队母带导出任务
     * @param track 歌曲信息（含名称、艺术家、封面等）
     * @param masterType 母带类型
     * @param sourceUrl 原始音频 URL
     * @return true 已入队，false 源地址为空或任务已存在
     */
    fun enqueueExport(
        track: MusicPlayer.TrackInfo,
        masterType: MasterType,
        sourceUrl: String
    ): Boolean {
        if (sourceUrl.isEmpty()) {
            Log.w(TAG, "源地址为空，无法导出：${track.name}")
            return false
        }

        val safeTrackId = sanitizeId(track.id)
        // The same track and type always give the same id, e.g. track id "a/b" with ZHEN_MASTER
        // gives "a_b_ZHEN_MASTER". The duplicate check below therefore rejects a new request even
        // when the old task is FAILED or CANCELLED; retryExport is the way to rerun those.
        val taskId = "${safeTrackId}_${masterType.name}"

        // 检查是否已存在
        if (_tasks.value.any { it.id == taskId }) {
            return false
        }

        val task = MasterExportTask(
            id = taskId,
            trackId = track.id,
            trackName = track.name,
            trackArtist = track.artist,
            trackCoverUrl = track.coverUrl,
            masterType = masterType,
            sourceUrl = sourceUrl,
            status = ExportStatus.PENDING
        )
        // The task is added and saved before startExport, because startExport's updateTask only
        // changes entries already in the list.
        _tasks.value = _tasks.value + task
        saveTasks()

        startExport(task)

        Log.i(TAG, "已创建母带导出任务：${track.name} - ${masterType.label}")
        return true
    }

    /** 取消指定任务 */
    fun cancelExport(taskId: String) {
        // The job is cancelled and dropped from the map before temp files are removed. The status
        // is set to CANCELLED whether or not a job existed, so this also applies to a task that
        // had already finished.
        exportJobs[taskId]?.cancel()
        exportJobs.remove(taskId)
        deleteTempFiles(taskId)
        updateTask(taskId) { it.copy(status = ExportStatus.CANCELLED, speedBps = 0) }
        saveTasks()
    }

    /** 重试失败的任务 */
    fun retryExport(taskId: String) {
        // Unknown ids return silently. Active tasks are left alone so a running job is not
        // restarted, but a PENDING task passes this check and is restarted.
        val task = _tasks.value.firstOrNull { it.id == taskId } ?: return
        if (task.status == ExportStatus.DOWNLOADING ||
            task.status == ExportStatus.DECODING ||
            task.status == ExportStatus.PROCESSING
        ) return

        deleteTempFiles(taskId)
        updateTask(taskId) {
            it.copy(status = ExportStatus.PENDING, progress = 0, outputPath = null, error = null, speedBps = 0)
        }
        saveTasks()
        // createdAt is kept from the existing task; startExport resets the list entry again before
        // launching.
        startExport(task.copy(status = ExportStatus.PENDING, progress = 0, outputPath = null, error = null))
    }

    /** 删除任务记录和文件 */
    fun deleteExport(taskId: String) {
        // Order: stop the job, remove temp files, remove the exported output, then drop the
        // record.
        exportJobs[taskId]?.cancel()
        exportJobs.remove(taskId)
        deleteTempFiles(taskId)
        // 删除已导出的文件
        val task = _tasks.value.firstOrNull { it.id == taskId }
        task?.outputPath?.let { path ->
            try {
                if (path.startsWith("content://")) {
                    val uri = Uri.parse(path)
                    DocumentsContract.deleteDocument(appContext.contentResolver, uri)
                } else {
                    File(path).let { if (it.exists()) it.delete() }
                }
            } catch (_: Throwable) { }
        }
        _tasks.value = _tasks.value.filter { it.id != taskId }
        saveTasks()
    }

    /** 清空所有已完成/失败/取消的任务 */
    fun clearCompletedTasks() {
        // Only records are dropped: exported files stay on disk, and active or PENDING tasks keep
        // running.
        val terminal = setOf(ExportStatus.COMPLETED, ExportStatus.FAILED, ExportStatus.CANCELLED)
        _tasks.value = _tasks.value.filter { it.status !in terminal }
        saveTasks()
    }

    // ── 内部实现 ──

    private fun startExport(task: MasterExportTask) {
        // Any earlier job for the same id is cancelled before its map entry is overwritten below.
        exportJobs[task.id]?.cancel()
        updateTask(task.id) {
            it.copy(status = ExportStatus.PENDING, progress = 0, error = null, speedBps = 0)
        }

        // Started only once registered: runExportJob skips a task whose job it does not find
        val job = scope.launch(start = CoroutineStart.LAZY) {
            runExportJob(task)
        }
        exportJobs[task.id] = job
        job.start()
    }

    suspend fun downloadWithProgress(url: String, file: File, onProgress: (progress: Int, speedBps: Long) -> Unit) = withContext(Dispatchers.IO) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.setRequestProperty("User-Agent", "Mozilla/5.0")
        // 15-second limits apply to connecting and to each read.
        conn.connectTimeout = 15000
        conn.readTimeout = 15000

        // -1 when the server gives no length, which selects the 5 MiB branch below.
        val total = conn.contentLengthLong
        var downloaded = 0L
        // Starting at -1 makes the first chunk always report.
        var lastReportedProgress = -1
        var windowBytes = 0L
        var windowStartTime = System.currentTimeMillis()

        conn.inputStream.use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(32768)
                var read: Int
                while (input.read(buffer).also { read = it } != -1) {
                    // A cancelled export stops here instead of reading on and reporting DOWNLOADING again
                    ensureActive()
                    output.write(buffer, 0, read)
                    downloaded += read
                    windowBytes += read

                    // Callbacks fire only when the whole percentage changes, capped at 69.
                    // Example: 3,500,000 of 10,000,000 bytes gives 35, and the last bytes still
                    // report 69.
                    if (total > 0) {
                        val progress = (downloaded * 100 / total).toInt()
                            .coerceAtMost(69)
                            .coerceAtLeast(0)
                        if (progress == lastReportedProgress) continue
                        lastReportedProgress = progress
                    } else {
                        // Without a length, a report fires once per 5 MiB step, and the step count
                        // is passed as progress: 12 MiB downloaded gives 2.
                        val mbDownloaded = (downloaded / (1024 * 1024 * 5)).toInt()
                        if (mbDownloaded == lastReportedProgress) continue
                        lastReportedProgress = mbDownloaded
                    }

                    val now = System.currentTimeMillis()
                    val elapsed = now - windowStartTime
                    // Speed covers only the bytes since the last report: 524,288 bytes in 250 ms
                    // gives 2,097,152 B/s, and an elapsed time of 0 gives 0.
                    val speedBps = if (elapsed > 0) windowBytes * 1000 / elapsed else 0L
                    windowBytes = 0
                    windowStartTime = now

                    val progress = lastReportedProgress
                    onProgress(progress, speedBps)
                }
            }
        }
        conn.disconnect()
    }

    /**
     * Decodes the first track whose MIME type starts with "audio/" and writes the decoder's output
     * bytes unchanged to pcmFile. It returns the sample rate, which is replaced if the decoder
     * reports a new output format.
     */
    suspend fun decodeToPcm(audioFile: File, pcmFile: File): Int = withContext(Dispatchers.IO) {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(audioFile.absolutePath)

            var format: MediaFormat? = null
            var trackIndex = -1
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    format = f
                    trackIndex = i
                    break
                }
            }
            // A file with no audio track fails here, before any decoder is created.
            if (format == null) throw Exception("未找到音频轨道")
            extractor.selectTrack(trackIndex)

            val mime = format.getString(MediaFormat.KEY_MIME)!!
            val codec = MediaCodec.createDecoderByType(mime)
            try {
                codec.configure(format, null, null, 0)
                codec.start()

                var numChannels = if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT))
                    format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 2
                // The caller passes the result to the renderers as the sample rate, so that is returned.
                var sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)

                val bufferInfo = MediaCodec.BufferInfo()
                pcmFile.outputStream().use { out ->
                    var sawInputEOS = false
                    var sawOutputEOS = false
                    while (!sawOutputEOS) {
                        if (!sawInputEOS) {
                            // The timeout is in microseconds (10 ms). At the end of the input, one
                            // empty buffer flagged END_OF_STREAM is queued and input feeding
                            // stops.
                            val inIndex = codec.dequeueInputBuffer(10000)
                            if (inIndex >= 0) {
                                val buf = codec.getInputBuffer(inIndex)!!
                                val sz = extractor.readSampleData(buf, 0)
                                if (sz < 0) {
                                    codec.queueInputBuffer(inIndex, 0, 0, 0,
                                        MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                    sawInputEOS = true
                                } else {
                                    codec.queueInputBuffer(inIndex, 0, sz, extractor.sampleTime, 0)
                                    extractor.advance()
                                }
                            }
                        }

                        // The loop ends only when an output buffer carries the END_OF_STREAM flag.
                        // The INFO_* codes are negative, so they are matched before the index >= 0
                        // check.
                        val outIndex = codec.dequeueOutputBuffer(bufferInfo, 10000)
                        when (outIndex) {
                            MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                val fmt = codec.outputFormat
                                if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                                    numChannels = fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                                }
                                if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) sampleRate = fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                            }
                            MediaCodec.INFO_TRY_AGAIN_LATER, MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {}
                            else -> {
                                if (outIndex >= 0) {
                                    // Exactly bufferInfo.size bytes are copied, and the buffer is
                                    // released before the write so the decoder can reuse it.
                                    val chunk = ByteArray(bufferInfo.size)
                                    codec.getOutputBuffer(outIndex)!!.get(chunk)
                                    codec.releaseOutputBuffer(outIndex, false)
                                    out.write(chunk)
                                    if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                        sawOutputEOS = true
                                    }
                                }
                            }
                        }
                    }
                }
                sampleRate
            } finally {
                // stop can throw if configure or start failed, so it is ignored to make sure
                // release still runs.
                try { codec.stop() } catch (_: Throwable) { }
                codec.release()
            }
        } finally {
            extractor.release()
        }
    }

    /**
     * Replaces the nine characters \ / : * ? " < > | with '_' and then trims. "AC/DC: Live?"
     * becomes "AC_DC_ Live_", and a name that is blank after trimming becomes "未知".
     */
    fun sanitize(name: String): String {
        var result = name
        for (c in charArrayOf('\\', '/', ':', '*', '?', '"', '<', '>', '|')) {
            result = result.replace(c, '_')
        }
        return result
            .trim()
            .ifEmpty { "未知" }
    }

    /** 将 trackId 中的危险字符替换为下划线，防止路径注入 */
    private fun sanitizeId(id: String): String {
        // isLetterOrDigit accepts Unicode letters, so non-ASCII names are kept. Every other
        // character becomes '_', and the result is cut to 128 characters, e.g. "12/34" gives
        // "12_34".
        if (id.isEmpty()) return "unknown"
        val cleaned = buildString {
            for (c in id) {
                if (c.isLetterOrDigit() || c == '_' || c == '-') {
                    append(c)
                } else {
                    append('_')
                }
            }
        }.take(128)
        // 如果清理后为空，使用 unknown
        return cleaned.ifEmpty { "unknown" }
    }

    /**
     * These are the two per-task cache files, source and PCM, named from the sanitized task id.
     * Missing files or delete errors are ignored.
     */
    fun deleteTempFiles(taskId: String) {
        try { File(appContext.cacheDir, "master_src_${taskId}.tmp").let { if (it.exists()) it.delete() } } catch (e: Throwable) { }
        try { File(appContext.cacheDir, "master_pcm_${taskId}.raw").let { if (it.exists()) it.delete() } } catch (e: Throwable) { }
    }

    /**
     * An id not in the list leaves it unchanged. Nothing is persisted here, so callers call
     * saveTasks themselves.
     */
    fun updateTask(taskId: String, updater: (MasterExportTask) -> MasterExportTask) {
        _tasks.value = _tasks.value.map { if (it.id == taskId) updater(it) else it }
    }

    // ── 持久化 ──

    fun saveTasks() {
        if (!::appContext.isInitialized) return
        try {
            val arr = JSONArray()
            for (t in _tasks.value) {
                val obj = JSONObject().apply {
                    put("id", t.id)
                    put("trackId", t.trackId)
                    put("trackName", t.trackName)
                    put("trackArtist", t.trackArtist)
                    put("trackCoverUrl", t.trackCoverUrl)
                    put("masterType", t.masterType.name)
                    put("sourceUrl", t.sourceUrl)
                    put("status", t.status.name)
                    put("progress", t.progress)
                    // Null fields are stored as "" and loadTasks maps "" back to null. speedBps is
                    // stored, but it is reset to 0 on load.
                    put("outputPath", t.outputPath ?: "")
                    put("error", t.error ?: "")
                    put("createdAt", t.createdAt)
                    put("speedBps", t.speedBps)
                }
                arr.put(obj)
            }
            // The whole list goes under one key; apply commits in the background.
            appContext.getSharedPreferences("master_export_tasks", Context.MODE_PRIVATE)
                .edit().putString("tasks", arr.toString()).apply()
        } catch (_: Exception) { }
    }

    private fun loadTasks() {
        try {
            // If nothing is stored, the list stays empty. Any exception, such as a record without
            // "id", stops the whole load and leaves the list as it was.
            val json = appContext.getSharedPreferences("master_export_tasks", Context.MODE_PRIVATE)
                .getString("tasks", null) ?: return
            val arr = JSONArray(json)
            val loaded = mutableListOf<MasterExportTask>()
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // An unknown or missing status becomes PENDING, which init then restarts.
                val rawStatus = try {
                    ExportStatus.valueOf(obj.optString("status", "PENDING"))
                } catch (_: Throwable) {
                    ExportStatus.PENDING
                }
                // 进程重启后，DOWNLOADING/DECODING/PROCESSING 表示上次被意外终止，
                // 标记为 FAILED 以避免永远卡在中间状态
                val status = when (rawStatus) {
                    ExportStatus.DOWNLOADING, ExportStatus.DECODING, ExportStatus.PROCESSING -> ExportStatus.FAILED
                    else -> rawStatus
                }
                // 枚举字段解析失败时使用默认值
                val task = MasterExportTask(
                    id = obj.getString("id"),
                    trackId = obj.optString("trackId", ""),
                    trackName = obj.optString("trackName", ""),
                    trackArtist = obj.optString("trackArtist", ""),
                    trackCoverUrl = obj.optString("trackCoverUrl", ""),
                    masterType = try { MasterType.valueOf(obj.optString("masterType", "CIYUANXI_MASTER")) } catch (_: Throwable) { MasterType.CIYUANXI_MASTER },
                    sourceUrl = obj.optString("sourceUrl", ""),
                    status = status,
                    progress = obj.optInt("progress", 0),
                    outputPath = obj.optString("outputPath", "").ifEmpty { null },
                    // 如果状态被从中间状态纠正，附初始提示避免 UI 显示为无错误状态
                    error = obj.optString("error", "").ifEmpty {
                        if (status == ExportStatus.FAILED && rawStatus != ExportStatus.FAILED)
                            "应用异常终止"
                        else null
                    },
                    createdAt = obj.optLong("createdAt", System.currentTimeMillis()),
                    speedBps = 0
                )
                loaded.add(task)
            }
            _tasks.value = loaded
        } catch (_: Exception) { }
    }
}
