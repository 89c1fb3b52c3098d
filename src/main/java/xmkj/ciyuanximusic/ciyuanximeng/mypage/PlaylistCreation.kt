/*
 * Creates a playlist from the values held in Compose state, either in local storage or on the
 * server, and reports the outcome with a toast. A "local" type goes straight to the local manager.
 * Any other type needs a logged-in session id, uploads the cover first when one exists, and then
 * calls the create API. Every way out, including a thrown exception, sets saving back to false on
 * the main dispatcher.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

suspend fun createPlaylistFromSheet(
    playlistType: MutableState<String>,
    name: MutableState<String>,
    description: MutableState<String>,
    coverLocalPath: MutableState<String>,
    context: Context,
    onCreated: () -> Unit,
    saving: MutableState<Boolean>,
) {
    try {
        // Any type other than exactly "local" takes the cloud path.
        if (playlistType.value == "local") {
            LocalPlaylistManager.createPlaylist(
                name.value.trim(),
                description.value.trim(),
                coverLocalPath.value
            )
            // The toast, the state write and the callback all run on the main dispatcher, and
            // saving is cleared before onCreated runs.
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "本地歌单创建成功", Toast.LENGTH_SHORT).show()
                saving.value = false
                onCreated()
            }
        } else {
            val id = UserSession.ciyuanxiId
            // An empty id means no user is logged in, so both network calls are skipped but saving
            // is still cleared.
            if (id.isEmpty()) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
                    saving.value = false
                }
                return
            }

            // Both values stay empty when no cover is chosen, the file is gone or the upload
            // fails, so the playlist is still created, only without a cover.
            var finalCoverUrl = ""
            var finalCoverPath = ""
            
            val coverPath = coverLocalPath.value
            if (coverPath.isNotEmpty()) {
                val coverFile = File(coverPath)
                if (coverFile.exists()) {
                    val uploadResult = PlaylistApi.uploadCover(id, coverFile)
                    if (uploadResult.isSuccess) {
                        // getOrThrow cannot throw here because isSuccess was checked, and the pair
                        // gives the URL first, then the path.
                        val (u, p) = uploadResult.getOrThrow()
                        finalCoverUrl = u
                        finalCoverPath = p
                    }
                }
            }

            val result = PlaylistApi.createPlaylist(
                id,
                name.value.trim(),
                description.value.trim(),
                finalCoverUrl,
                finalCoverPath
            )

            withContext(Dispatchers.Main) {
                if (result.isSuccess) {
                    Toast.makeText(context, "云端歌单创建成功", Toast.LENGTH_SHORT).show()
                    onCreated()
                } else {
                    Toast.makeText(
                        context,
                        "创建失败：${result.exceptionOrNull()?.message}",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                // This runs after success and after failure alike, so the sheet always leaves its
                // saving state.
                saving.value = false
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(context, "创建异常：${e.message}", Toast.LENGTH_SHORT).show()
            saving.value = false
        }
    }
}
