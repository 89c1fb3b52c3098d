/*
 * Removes nothing and changes nothing: it asks the signed get_playlists endpoint for a user's
 * playlists and turns each entry into a PlaylistApi.CloudPlaylist, wrapping the list or the error
 * in a Result instead of throwing.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

/** 获取用户歌单列表 */
internal suspend fun getPlaylistsRemote(ciyuanxiId: String): Result<List<PlaylistApi.CloudPlaylist>> {
    return try {
        val json = JSONObject().apply {
            put("user_id", ciyuanxiId)
        }.toString()
        val resp = AppApiService.postSigned("get_playlists", json)
        // Only code 200 counts as success; any other code fails with the server's msg, or the
        // fallback text when msg is absent.
        if (resp.optInt("code") == 200) {
            val data = resp.optJSONObject("data")
            val arr = data?.optJSONArray("playlists")
            val list = mutableListOf<PlaylistApi.CloudPlaylist>()
            // A missing data object or playlists array yields an empty list rather than a failure,
            // and non-object entries are skipped.
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val p = arr.optJSONObject(i) ?: continue
                    list.add(
                        PlaylistApi.CloudPlaylist(
                            p.optLong("id"),
                            p.optString("name"),
                            p.optString("description"),
                            p.optString("cover_url"),
                            p.optInt("song_count"),
                            p.optInt("is_favorite", 0),
                            p.optString("created_at"),
                            p.optString("updated_at"),
                        )
                    )
                }
            }
            Result.success(list)
        } else {
            Result.failure(Exception(resp.optString("msg", "获取失败")))
        }
    } catch (e: Exception) {
        // Exceptions raised while building or sending the request are logged and returned as a
        // failure, so callers only inspect the Result.
        Log.e("PlaylistApi", "getPlaylists error", e)
        Result.failure(e)
    }
}
