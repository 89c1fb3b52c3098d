/*
 * Fetches the mobile download link, downloads the APK while mirroring progress into Compose state,
 * then passes the file to installApk or sets an error message in downloadError.
 */
package xmkj.ciyuanximusic.ciyuanximeng.version

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.VersionManager

internal suspend fun downloadForcedUpdate(context: Context, isDownloading: MutableState<Boolean>, downloadError: MutableState<String>, downloadProgress: MutableIntState) {
    isDownloading.value = true
    downloadError.value = ""
    val downloadUrl = AppApiService.getDownloadUrl("mobile")
    // An empty link ends the attempt before any download and resets isDownloading, so the UI
    // leaves its busy state.
    if (downloadUrl.isEmpty()) {
        isDownloading.value = false
        downloadError.value = "获取下载链接失败，请稍后重试"
        return
    }
    val result = VersionManager.downloadApk(context, downloadUrl) { progress, _, _ ->
        downloadProgress.intValue = progress
    }
    isDownloading.value = false
    if (result != null) {
        installApk(context, result)
    } else {
        downloadError.value = "下载失败，请重试"
    }
}
