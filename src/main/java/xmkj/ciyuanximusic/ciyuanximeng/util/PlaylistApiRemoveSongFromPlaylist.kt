/*
 * Asks the signed remove_song_from_playlist endpoint to drop one song from one playlist of the
 * given user, reporting the outcome as a Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

/** 从歌单删除歌曲 */
internal suspend fun removeSongFromPlaylistRemote(ciyuanxiId: String, playlistId: Long, songId: Long): Result<Unit> {
    return try {
        val json = JSONObject().apply {
            put("user_id", ciyuanxiId)
            put("playlist_id", playlistId)
            put("song_id", songId)
        }.toString()
        val resp = AppApiService.postSigned("remove_song_from_playlist", json)
        // Success carries no data; a non-200 code becomes a failure with the server's msg or the
        // fallback text.
        if (resp.optInt("code") == 200) Result.success(Unit)
        else Result.failure(Exception(resp.optString("msg", "删除失败")))
    } catch (e: Exception) {
        Log.e("PlaylistApi", "removeSongFromPlaylist error", e)
        Result.failure(e)
    }
}
