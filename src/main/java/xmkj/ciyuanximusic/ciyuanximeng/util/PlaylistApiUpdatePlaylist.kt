/*
 * Sends a partial playlist update to the signed update_playlist endpoint, including only the
 * fields the caller filled in, and reports the outcome as a Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

/** 修改歌单 */
internal suspend fun updatePlaylistRemote(
    ciyuanxiId: String,
    playlistId: Long,
    name: String,
    description: String,
    coverUrl: String,
    coverPath: String,
): Result<Unit> {
    return try {
        val json = JSONObject().apply {
            put("user_id", ciyuanxiId)
            put("playlist_id", playlistId)
            // Empty strings mean leave unchanged: for example, passing only a new name sends
            // user_id, playlist_id and name.
            if (name.isNotEmpty()) put("name", name)
            if (description.isNotEmpty()) put("description", description)
            // The cover path is sent only together with a non-empty cover URL, even if coverPath
            // alone is set.
            if (coverUrl.isNotEmpty()) {
                put("cover_url", coverUrl)
                put("cover_path", coverPath)
            }
        }.toString()
        val resp = AppApiService.postSigned("update_playlist", json)
        if (resp.optInt("code") == 200) Result.success(Unit)
        else Result.failure(Exception(resp.optString("msg", "更新失败")))
    } catch (e: Exception) {
        Log.e("PlaylistApi", "updatePlaylist error", e)
        Result.failure(e)
    }
}
