/*
 * Posts a signed get_or_create_favorite_playlist request for a user on the IO dispatcher and
 * returns the playlist id from the reply, or a failure carrying the server's msg or the exception.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun PlaylistApi.getOrCreateFavoritePlaylistRemote(
    ciyuanxiId: String
): Result<Long> = withContext(Dispatchers.IO) {
    try {
        val obj = JSONObject().apply { put("user_id", ciyuanxiId) }
        val resp = AppApiService.postSigned("get_or_create_favorite_playlist", obj.toString())
        if (resp.optInt("code") == 200) {
            val data = resp.optJSONObject("data")
            // A missing data object or playlist_id gives a success of 0, as in the create call.
            Result.success(data?.optLong("playlist_id") ?: 0L)
        } else {
            Result.failure(Exception(resp.optString("msg", "获取失败")))
        }
    } catch (e: Exception) {
        Log.e("PlaylistApi", "getOrCreateFavoritePlaylist error", e)
        Result.failure(e)
    }
}
