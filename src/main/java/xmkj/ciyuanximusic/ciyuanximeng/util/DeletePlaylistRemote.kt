/*
 * Asks the server to delete one of a user's playlists on the IO dispatcher, mapping a reply code
 * of 200 to success and any other code, or any thrown exception, to a failed Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun PlaylistApi.deletePlaylistRemote(
    ciyuanxiId: String, playlistId: Long
): Result<Unit> = withContext(Dispatchers.IO) {
    try {
        val obj = JSONObject().apply {
            put("user_id", ciyuanxiId)
            put("playlist_id", playlistId)
        }
        val resp = AppApiService.postSigned("delete_playlist", obj.toString())
        // Apart from code and msg, the reply is ignored.
        if (resp.optInt("code") == 200) Result.success(Unit)
        else Result.failure(Exception(resp.optString("msg", "删除失败")))
    } catch (e: Exception) {
        Log.e("PlaylistApi", "deletePlaylist error", e)
        Result.failure(e)
    }
}
