/*
 * Measures and clears the app's storage: song cache (the stream and local cover folders inside
 * cacheDir), the rest of cacheDir, downloaded music, total app usage, and device-wide
 * data-partition figures. Every size comes from the recursive walk in fileLength. Every cleanup
 * goes through deleteDir, which reports the bytes it removed. The split between song cache and
 * other cache relies on the two folder names in the directory getters matching the set in
 * cleanOtherCache. formatSize turns any of these byte counts into a label.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import java.io.File

/**
 * 缓存管理工具类
 */
object CacheManager {

    // 缓存目录
    private fun getStreamCacheDir(context: Context): File = File(context.cacheDir, "stream_cache")
    private fun getLocalCoverDir(context: Context): File  = File(context.cacheDir, "local_covers")
    fun getDownloadDir(context: Context): File =
        File(context.getExternalFilesDir(Environment.DIRECTORY_MUSIC), "次元惜")

    // ==================== 大小获取 ====================

    private fun fileLength(file: File): Long {
        if (!file.exists()) return 0
        if (file.isFile) return file.length()
        // Only file lengths are summed. A directory whose listFiles returns null, such as one that
        // cannot be read, counts as 0.
        return file.listFiles()?.sumOf { fileLength(it) } ?: 0
    }

    fun songCacheSize(context: Context): Long {
        return fileLength(getStreamCacheDir(context)) + fileLength(getLocalCoverDir(context))
    }

    fun otherCacheSize(context: Context): Long {
        val total = fileLength(context.cacheDir)
        val songCache = songCacheSize(context)
        // The total and song figures come from separate walks, so the result is clamped at 0.
        // Example: 10 MB total minus 4 MB song cache gives 6 MB.
        return (total - songCache).coerceAtLeast(0)
    }

    fun downloadSize(context: Context): Long {
        return fileLength(getDownloadDir(context))
    }

    fun appUsedSize(context: Context): Long {
        var size = 0L
        // APK 安装包大小（仅自身）
        size += getApkSize(context)

        // cache 目录
        size += fileLength(context.cacheDir)
        // 外部 cache 目录
        context.externalCacheDir?.let { size += fileLength(it) }
        // 代码缓存目录
        size += fileLength(context.codeCacheDir)
        // 外部 files 目录
        context.getExternalFilesDir(null)?.let { size += fileLength(it) }
        // databases
        val dbs = context.getDatabasePath("__placeholder__").parentFile
        // The databases folder is found as the parent of a dummy database path, which need not
        // exist.
        if (dbs != null && dbs.exists()) size += fileLength(dbs)
        // shared_prefs
        val prefs = File(context.filesDir, "../shared_prefs")
        // Resolved through filesDir's parent, the app data directory that holds shared_prefs.
        if (prefs.exists()) size += fileLength(prefs)
        // files 目录
        size += fileLength(context.filesDir)

        return size
    }

    /** 获取 APK 安装包大小（仅自身，不含其他应用） */
    private fun getApkSize(context: Context): Long {
        return try {
            @Suppress("DEPRECATION")
            val pkgInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    context.packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            // Without applicationInfo the APK size is reported as 0.
            val appInfo = pkgInfo.applicationInfo ?: return 0L
            var apkSize = 0L
            // 主 APK 文件
            File(appInfo.sourceDir ?: "").let {
                if (it.exists()) apkSize += it.length()
            }
            // split APK（如分包安装的 config APK）
            appInfo.splitSourceDirs?.forEach { split ->
                File(split).let {
                    // Split APKs are added to the main APK, so an app installed as several pieces
                    // is fully counted.
                    if (it.exists()) apkSize += it.length()
                }
            }
            apkSize
        } catch (e: Exception) {
            // Any lookup failure reports 0 instead of propagating.
            0L
        }
    }

    fun cacheTotalSize(context: Context): Long {
        return fileLength(context.cacheDir)
    }

    // ==================== 清理 ====================

    /**
     * 清理歌曲缓存（流缓存 + 本地封面缓存）
     */
    fun cleanSongCache(context: Context): Long {
        var freed = 0L
        freed += deleteDir(getStreamCacheDir(context))
        freed += deleteDir(getLocalCoverDir(context))
        return freed
    }

    /**
     * 清理其他缓存（cache 目录下非歌曲缓存的文件）
     */
    fun cleanOtherCache(context: Context): Long {
        var freed = 0L
        // These names must match getStreamCacheDir and getLocalCoverDir, or song cache would be
        // deleted as other cache.
        val songDirs = setOf("stream_cache", "local_covers")
        context.cacheDir.listFiles()?.forEach { file ->
            if (file.name !in songDirs) {
                freed += deleteDir(file)
            }
        }
        return freed
    }

    /**
     * 清理下载文件
     */
    fun cleanDownloads(context: Context): Long {
        return deleteDir(getDownloadDir(context))
    }

    /**
     * Children are deleted first because File.delete cannot remove a non-empty directory. The
     * returned size is summed from file lengths read before each delete.
     */
    private fun deleteDir(file: File): Long {
        if (!file.exists()) return 0
        var size = 0L
        if (file.isDirectory) {
            file.listFiles()?.forEach { size += deleteDir(it) }
        }
        if (file.isFile) size += file.length()
        file.delete()
        return size
    }

    // ==================== 存储信息 ====================

    data class StorageInfo(
        val totalBytes: Long,
        val availableBytes: Long,
        val usedBytes: Long
    )

    fun getStorageInfo(): StorageInfo {
        return try {
            val stat = StatFs(Environment.getDataDirectory().path)
            val total = stat.totalBytes
            val available = stat.availableBytes
            // usedBytes covers the whole data partition, not just this app.
            StorageInfo(total, available, total - available)
        } catch (e: Exception) {
            // On failure all fields are 0, which formatSize shows as "0 B".
            StorageInfo(0, 0, 0)
        }
    }

    /**
     * 格式化文件大小
     */
    fun formatSize(bytes: Long): String {
        // Zero and negative sizes both display as "0 B".
        if (bytes <= 0) return "0 B"
        val kb = bytes / 1024.0
        val mb = kb / 1024.0
        val gb = mb / 1024.0
        // The largest unit whose value is at least 1 wins, shown with two decimals: 1536 gives
        // 1.50 KB, 1048576 gives 1.00 MB, and 1023 stays 1023 B. format uses the default locale,
        // so the decimal separator may be a comma.
        return when {
            gb >= 1 -> "%.2f GB".format(gb)
            mb >= 1 -> "%.2f MB".format(mb)
            kb >= 1 -> "%.2f KB".format(kb)
            else -> "$bytes B"
        }
    }
}
