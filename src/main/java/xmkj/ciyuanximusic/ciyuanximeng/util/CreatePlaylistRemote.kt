/*
 * Posts a signed create_playlist request for a user on the IO dispatcher and wraps the new
 * playlist's id, or the error, in a Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun PlaylistApi.createPlaylistRemote(
    ciyuanxiId: String, name: String,
    description: String = "", coverUrl: String = "", coverPath: String = ""
): Result<Long> = withContext(Dispatchers.IO) {
    try {
        val obj = JSONObject().apply {
            put("user_id", ciyuanxiId)
            put("name", name)
            put("description", description)
            put("cover_url", coverUrl)
            put("cover_path", coverPath)
        }
        val resp = AppApiService.postSigned("create_playlist", obj.toString())
        // Success requires a code of exactly 200; a missing code reads as 0 and falls to the
        // failure branch with the server's msg or a default.
        if (resp.optInt("code") == 200) {
            val data = resp.optJSONObject("data")
            // A success reply without data or playlist_id still succeeds, with id 0.
            Result.success(data?.optLong("playlist_id") ?: 0L)
        } else {
            Result.failure(Exception(resp.optString("msg", "创建失败")))
        }
    } catch (e: Exception) {
        Log.e("PlaylistApi", "createPlaylist error", e)
        Result.failure(e)
    }
}
