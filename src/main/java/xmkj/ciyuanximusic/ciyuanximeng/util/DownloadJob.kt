/*
 * Downloads one track described by a DownloadTask over HTTP into the app's download directory,
 * reporting progress and speed through DownloadManagerUtil.updateTask about every 500 ms. A task
 * that already recorded bytes sends a Range request and appends if the server answers 206. Once
 * the body is written it can fetch lyrics and a cover and embed them as tags, then marks the task
 * COMPLETED, saves tasks and may copy the file to a custom directory. Cancellation marks the task
 * PAUSED and rethrows, other exceptions mark it FAILED, and the finally block closes whatever
 * response or stream was opened.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Each job carries one task; every status change is written back through
 * DownloadManagerUtil.updateTask keyed by task.id, followed by saveTasks where the state must
 * persist.
 */
internal class DownloadJob(
    private val task: DownloadManagerUtil.DownloadTask,
    private val context: Context
) {
    @Suppress("CognitiveComplexMethod")
    suspend operator fun invoke() {
        // Declared outside the try so the finally block can close them when an exception hits
        // between opening and the normal close.
        var openResponse: Response? = null
        var openOutput: FileOutputStream? = null
        try {
            // A stall of more than 60 s between reads raises an exception that ends in the FAILED
            // branch.
            val client = OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()

            // The same name, artist and quality always map to the same file, which is how a later
            // run finds the partial file to resume.
            val fileBaseName = DownloadManagerUtil.sanitizeFileName("${task.trackName} - ${task.trackArtist}")
            val ext = task.quality.suffix
            val fileName = "$fileBaseName$ext"

            val dir = DownloadManagerUtil.getDownloadDir(context)
            val targetFile = File(dir, fileName)

            // 断点续传：检查已下载的部分
            // Only a task that has written bytes resumes; a new task starts over, as a file of that
            // name may be a finished, tagged download.
            val existingBytes = if (targetFile.exists() && task.downloadedBytes > 0) targetFile.length() else 0L

            val request = Request.Builder()
                .url(task.url)
                .apply {
                    // Open-ended range: 1,048,576 bytes on disk sends "bytes=1048576-".
                    if (existingBytes > 0) {
                        header("Range", "bytes=$existingBytes-")
                    }
                }
                .build()

            val response = kotlinx.coroutines.withContext(Dispatchers.IO) {
                executeDownloadRequest(client, request)
            }
            openResponse = response

            if (!response.isSuccessful) {
                throw Exception("HTTP ${response.code}")
            }
            // A server that ignores Range answers 200 with the whole body, so resuming is false,
            // startBytes is 0 and the file is truncated below.
            val resuming = existingBytes > 0 && response.code == 206
            val startBytes = if (resuming) existingBytes else 0L

            val body = response.body ?: throw Exception("响应体为空")
            val contentLength = body.contentLength()
            // A 206 with 3,000,000 bytes left after 1,000,000 on disk gives 4,000,000; an unknown
            // length (-1) keeps totalBytes at -1 and progress at -1.
            val totalBytes = if (contentLength > 0) contentLength + startBytes else -1L

            val inputStream = body.byteStream()
            // Append only when resuming; a fresh download or a full response truncates any previous
            // file.
            val outputStream = FileOutputStream(targetFile, resuming)
            openOutput = outputStream

            val buffer = ByteArray(8192)
            var bytesRead: Int
            var totalDownloaded = startBytes
            var lastProgressUpdate = 0L
            var lastSpeedCalcTime = 0L
            var lastSpeedCalcBytes = startBytes
            var currentSpeedBps = 0L

            // Each read and write moves to Dispatchers.IO, and each withContext is a suspension
            // point where a cancelled job ends the loop with CancellationException.
            while (kotlinx.coroutines.withContext(Dispatchers.IO) {
                    readChunk(inputStream, buffer)
                }.also { bytesRead = it } != -1) {
                kotlinx.coroutines.withContext(Dispatchers.IO) {
                    writeChunk(outputStream, buffer, bytesRead)
                }
                totalDownloaded += bytesRead

                val now = System.currentTimeMillis()

                // 速度计算（每500ms更新一次）
                if (now - lastSpeedCalcTime > 500) {
                    // On the first chunk lastSpeedCalcTime is 0, so the block always runs and a
                    // 500 ms interval is assumed: 8192 bytes gives 8192 * 1000 / 500 = 16384 B/s.
                    val deltaTime = if (lastSpeedCalcTime > 0) (now - lastSpeedCalcTime) else 500L
                    val deltaBytes = totalDownloaded - lastSpeedCalcBytes
                    currentSpeedBps = if (deltaTime > 0) (deltaBytes * 1000 / deltaTime) else 0L
                    lastSpeedCalcTime = now
                    lastSpeedCalcBytes = totalDownloaded
                }

                // 进度更新（每500ms更新一次）
                if (now - lastProgressUpdate > 500) {
                    lastProgressUpdate = now
                    // 2,000,000 of 4,000,000 bytes gives 50; coerceIn caps the value at 100 if the
                    // server sends more than it declared.
                    val progress = if (totalBytes > 0) {
                        ((totalDownloaded * 100) / totalBytes).toInt().coerceIn(0, 100)
                    } else {
                        -1
                    }
                    DownloadManagerUtil.updateTask(task.id) {
                        it.copy(
                            progress = progress,
                            downloadedBytes = totalDownloaded,
                            totalBytes = totalBytes,
                            speedBps = currentSpeedBps
                        )
                    }
                }
            }

            // Streams are closed before tagging so the tagger works on the complete file.
            withContext(Dispatchers.IO) {
                closeStreams(outputStream, inputStream)
            }

            response.close()

            // Completion always reports 100, even when the length was unknown and progress ran at
            // -1.
            val finalProgress = 100

            // 元数据嵌入（封面/歌词/歌手信息写入音频文件标签）
            val needEmbed = task.includeLyric || task.includeCover || task.includeArtist

            // 1. 获取歌词文本（按用户设置决定是否获取）
            val lyricText: String? = if (task.includeLyric) {
                DownloadManagerUtil.fetchLyricText(task)
            } else {
                null
            }

            // 2. 获取封面字节（按用户设置决定是否获取）
            val coverBytes: ByteArray? = if (task.includeCover && task.trackCoverUrl.isNotEmpty()) {
                DownloadManagerUtil.fetchCoverBytes(task.trackCoverUrl, task.trackName)
            } else {
                null
            }

            // 3. 准备嵌入
            val artistName = "次元惜音乐" // 固定 artist 字段
            val lyricHint = lyricText?.let { "有(${it.length}字)" } ?: "无"
            val coverHint = coverBytes?.let { "有(${it.size}B)" } ?: "无"
            // Logged whether or not embedding is requested.
            ApiLogger.log("下载", task.trackName, true,
                "准备嵌入元数据: lyric=$lyricHint, cover=$coverHint, file=${targetFile.extension}")

            if (needEmbed) {
                // A tagging failure is only logged; the download still completes with the untagged
                // file.
                try {
                    DownloadManagerUtil.embedMetadataToAudioFile(
                        file = targetFile,
                        title = task.trackName,
                        artist = if (task.includeArtist) task.trackArtist else null,
                        album = artistName,
                        lyricText = lyricText,
                        coverBytes = coverBytes
                    )
                    ApiLogger.log("下载", task.trackName, true, "已将封面/歌词/歌手信息嵌入音频文件")
                } catch (e: Exception) {
                    ApiLogger.log("下载", task.trackName, false, "嵌入元数据失败: ${e::class.simpleName}: ${e.message}")
                }
            }

            // 下载完成
            DownloadManagerUtil.updateTask(task.id) {
                // totalBytes is set to the bytes actually received, so a download of unknown
                // length ends with a real size.
                it.copy(
                    status = DownloadManagerUtil.DownloadStatus.COMPLETED,
                    progress = finalProgress,
                    downloadedBytes = totalDownloaded,
                    totalBytes = totalDownloaded,
                    filePath = targetFile.absolutePath,
                    speedBps = 0L
                )
            }
            // Saved before the copy, so the COMPLETED state survives even if copying fails.
            DownloadManagerUtil.saveTasks(context)

            ApiLogger.log("下载", task.trackName, true, "下载完成 - ${task.quality.label}")

            // 自定义目录：复制文件到自定义目录
            if (DownloadManagerUtil.isCustomDirEnabled()) {
                val localUri = DownloadManagerUtil.copyToCustomDir(context, targetFile, fileName)
                // On null, filePath keeps the absolute path in the default directory.
                if (localUri != null) {
                    DownloadManagerUtil.updateTask(task.id) {
                        it.copy(filePath = localUri.toString())
                    }
                    DownloadManagerUtil.saveTasks(context)
                    ApiLogger.log("下载", task.trackName, true, "已复制到自定义下载目录")
                } else {
                    ApiLogger.log("下载", task.trackName, false, "复制到自定义目录失败，文件保留在默认目录")
                }
            }
        } catch (e: CancellationException) {
            // A later run resumes from targetFile.length() rather than the last recorded count, so
            // bytes written after the final progress update are kept.
            DownloadManagerUtil.updateTask(task.id) {
                it.copy(status = DownloadManagerUtil.DownloadStatus.PAUSED)
            }
            DownloadManagerUtil.saveTasks(context)
            throw e // 必须重新抛出，让协程正确取消
        } catch (e: Exception) {
            // Not rethrown: the caller sees a normal return, and the failure is visible only
            // through the task's status and error.
            DownloadManagerUtil.updateTask(task.id) {
                it.copy(
                    status = DownloadManagerUtil.DownloadStatus.FAILED,
                    error = "${e::class.simpleName}: ${e.message}"
                )
            }
            DownloadManagerUtil.saveTasks(context)
            ApiLogger.log("下载", task.trackName, false, "${e::class.simpleName}: ${e.message}")
        } finally {
            // runCatching keeps an error while closing from replacing the exception being handled;
            // after a normal finish these are second closes.
            runCatching { openOutput?.close() }
            runCatching { openResponse?.close() }
        }
    }
}
