/*
 * Runs one master export task from start to finish. Under a shared semaphore permit it downloads
 * the source audio into the cache, decodes it to raw PCM and renders a WAV through either the
 * Viper renderer or the native controller. If a custom directory is enabled, it then copies the
 * result there. Every stage reports through updateTask, moving status and progress through the
 * bands 0–50, 50–55 and 55–100, and ProgressCallback maps renderer progress into the last band.
 * Whatever the outcome, the finally block deletes temp files, saves the tasks and drops this
 * coroutine's job entry.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.withPermit
import xmkj.ciyuanximusic.ciyuanximeng.master.CiyuanxiViperMasterRenderer
import xmkj.ciyuanximusic.ciyuanximeng.player.CiyuanxiNativeAudioEffectController
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterExportManager.ExportStatus
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterExportManager.MasterExportTask
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterExportManager.MasterType

/**
 * 执行单个导出任务的挂起函数
 *
 * 通过 Semaphore 控制全局并发数，超出时挂起等待，完成/取消后自动释放
 */
internal suspend fun MasterExportManager.runExportJob(task: MasterExportTask) {
    // The try also covers waiting for a permit, so a cancellation while queued is still recorded
    // as CANCELLED.
    try {
        exportSemaphore.withPermit {
            val job = exportJobs[task.id]
            // The job may have been cancelled or replaced while waiting for a permit. Returning
            // here skips all work, but the finally block still runs.
            if (job == null || !job.isActive) return@withPermit

            updateTask(task.id) { it.copy(status = ExportStatus.DOWNLOADING, progress = 0) }

            // This check comes before the download, so a missing native library fails at once
            // through the generic catch and marks the task FAILED.
            if (!CiyuanxiNativeAudioEffectController.isNativeAvailable()) {
                throw Exception("Native 库未加载")
            }

            val context = appContext
            val cacheDir = context.cacheDir

            // Files are keyed by task id, so two tasks never share a cache file.
            val srcFile = File(cacheDir, "master_src_${task.id}.tmp")
            // 1. 下载原始音频（进度 0-50%，实时更新速度）
            downloadWithProgress(task.sourceUrl, srcFile) { dlProgress, speed ->
                updateTask(task.id) { it.copy(status = ExportStatus.DOWNLOADING, progress = (dlProgress / 2).coerceIn(0, 50), speedBps = speed) }
            }

            // 2. 解码为 PCM（进度 50-55%）
            updateTask(task.id) { it.copy(status = ExportStatus.DECODING, progress = 50, speedBps = 0L) }
            val pcmFile = File(context.cacheDir, "master_pcm_${task.id}.raw")
            // The decoder returns the sample rate, and it must be passed to either renderer so the
            // PCM is read at the right rate.
            val sampleRate = decodeToPcm(srcFile, pcmFile)

            // 下载文件不再需要
            srcFile.delete()

            // 3. Native 处理 + 导出 WAV（进度 55-100%）
            updateTask(task.id) { it.copy(status = ExportStatus.PROCESSING, progress = 55) }

            val outDir = DownloadManagerUtil.getDownloadDir(appContext)
            outDir.mkdirs()
            // sanitize is applied to the name and artist only, and the master type label is
            // appended in brackets.
            val outFile = File(outDir, "${sanitize(task.trackName)} - ${sanitize(task.trackArtist)} [${task.masterType.label}].wav")

            // 处理阶段的进度回调
            val progressCallback = ProgressCallback(task)

            // 根据母带类型选择处理路径
            val result = if (task.masterType == MasterType.CIYUANXI_VIPER_MASTER) {
                // Viper 母带：CiyuanxiViperMasterRenderer 渲染
                CiyuanxiViperMasterRenderer.export(
                    pcmPath = pcmFile.absolutePath,
                    outPath = outFile.absolutePath,
                    sampleRate = sampleRate,
                    progressCallback = progressCallback
                )
            } else {
                // 其他母带类型：Native 渲染
                CiyuanxiNativeAudioEffectController.nativeExportMasterWav(
                    pcmPath = pcmFile.absolutePath,
                    outPath = outFile.absolutePath,
                    masterType = task.masterType.nativeType,
                    sampleRate = sampleRate,
                    progressCallback = progressCallback
                )
            }


            // 清理 PCM 缓存
            pcmFile.delete()

            // A false result is thrown as an exception and ends up in the generic catch, marking
            // the task FAILED.
            if (result) {
                // SAF 自定义目录：复制文件
                val finalPath = if (DownloadManagerUtil.isCustomDirEnabled()) {
                    val uri = DownloadManagerUtil.copyFileToCustomDir(appContext, outFile, outFile.name)
                    // If the copy returns null, the local WAV is kept and its path becomes the
                    // output path.
                    if (uri != null) {
                        outFile.delete()
                        uri.toString()
                    } else {
                        outFile.absolutePath
                    }
                } else {
                    outFile.absolutePath
                }

                updateTask(task.id) {
                    it.copy(
                        status = ExportStatus.COMPLETED,
                        progress = 100,
                        outputPath = finalPath
                    )
                }
                Log.i("MasterExport", "母带导出完成：$finalPath")

                // 母带下载成功后扣减下载券：独立 try-catch 隔离，扣减异常不影响导出结果
                try {
                    // Viper exports are charged at tier 2 and every other master type at tier 1.
                    val exportTier = if (task.masterType == MasterType.CIYUANXI_VIPER_MASTER) 2 else 1
                    MasterQuotaManager.deductForExport(task.trackName, task.trackArtist, task.masterType.label, exportTier)
                } catch (e: Exception) {
                    Log.w("MasterExport", "母带下载券扣减异常（不影响导出结果）: ${e.message}")
                }
            } else {
                throw Exception("Native处理失败")
            }
        }
    } catch (e: CancellationException) {
        // This catch must come before the Exception catch, because CancellationException is itself
        // an Exception and would otherwise be marked FAILED.
        updateTask(task.id) { it.copy(status = ExportStatus.CANCELLED, speedBps = 0L) }
        // The exception is rethrown so the coroutine still ends as cancelled.
        throw e
    } catch (e: Exception) {
        Log.e("MasterExport", "母带导出失败：${task.trackName} - ${e.message}")
        updateTask(task.id) {
            // A null exception message falls back to the generic error text.
            it.copy(status = ExportStatus.FAILED, error = e.message ?: "未知错误", speedBps = 0L)
        }
    } finally {
        // 清理临时文件 + 持久化 + 清理 Job
        deleteTempFiles(task.id)
        // Saving runs after the terminal status is set, so the stored state includes it.
        saveTasks()
        // Runs on success, failure, cancellation and the early skip, so the job entry never
        // outlives this call; a retry's newer job under the same id stays.
        exportJobs.remove(task.id, currentCoroutineContext()[Job])
    }
}

/**
 * 处理阶段的进度回调：渲染器通过 onProgress(0..100) 汇报，映射到任务进度 55..100。
 */
internal class ProgressCallback(private val task: MasterExportTask) {
    /**
     * Integer math maps the percent into 55..100. For example, 50 gives 55 + 2250/100 = 77, 100
     * gives 100, and out-of-range values are first clamped.
     */
    fun onProgress(percent: Int) {
        MasterExportManager.updateTask(task.id) { it.copy(progress = 55 + percent.coerceIn(0, 100) * 45 / 100) }
    }
}
