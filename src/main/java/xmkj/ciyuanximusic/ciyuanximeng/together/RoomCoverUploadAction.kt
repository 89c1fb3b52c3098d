/*
 * Uploads an image picked by content URI as a room cover and writes the result into Compose state
 * that the caller observes. The image is copied into a timestamped cache file and passed to
 * TogetherApi.uploadRoomCover. The URL and path states are replaced only when the response has
 * code 0 and a non-empty cover_url. Every outcome is reported through onToast, and
 * uploadingCoverState ends as false on every exit path.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import java.io.File

import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

class RoomCoverUploadAction(
    private val context: Context,
    private val uri: Uri,
    private val onToast: (String) -> Unit,
    private val myCid: String,
    private val uploadingCoverState: MutableState<Boolean>,
    private val coverUrlState: MutableState<String>,
    private val coverPathState: MutableState<String>
) {
    suspend operator fun invoke() {
        // Copy the picked image into the cache so it can be uploaded as a file
        val tmpFile = File(context.cacheDir, "room_cover_${System.currentTimeMillis()}.jpg")
        try {
            val inputStream = context.contentResolver.openInputStream(uri)
            if (inputStream == null) {
                // The reset here is repeated by the finally block; no temp file exists yet,
                // because File only names a path until its output stream is opened.
                uploadingCoverState.value = false
                onToast("打开图片失败")
                return
            }
            inputStream.use { input -> tmpFile.outputStream().use { output -> input.copyTo(output) } }
            val res = TogetherApi.uploadRoomCover(myCid, tmpFile)
            if (res.optInt("code") == 0) {
                val data = res.optJSONObject("data")
                // optString yields an empty string when the key is missing, and a missing data
                // object also gives an empty string, so both cases fall into the failure branch
                // below.
                val newUrl = data?.optString("cover_url") ?: ""
                val newPath = data?.optString("cover_path") ?: ""
                // Even with code 0, an empty URL leaves the previous cover URL and path untouched.
                if (newUrl.isNotEmpty()) {
                    coverUrlState.value = newUrl
                    coverPathState.value = newPath
                    onToast("封面上传成功")
                } else {
                    onToast("封面上传失败：${res.optString("msg")}")
                }
            } else onToast(res.optString("msg", "封面上传失败"))
            // The file is deleted after both the success and the error-code responses; the catch
            // block handles thrown failures.
            tmpFile.delete()
        } catch (e: Exception) {
            tmpFile.delete()
            onToast("上传失败：${e.message}")
        } finally {
            uploadingCoverState.value = false
        }
    }
}
