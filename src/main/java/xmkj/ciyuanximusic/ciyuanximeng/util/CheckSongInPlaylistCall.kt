/*
 * Asks the server whether a song, found by its hash, is in a playlist, and returns true only when
 * data.in_playlist equals 1.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log

import org.json.JSONObject

internal suspend fun checkSongInPlaylistRemote(ciyuanxiId: String, playlistId: Long, songHash: String): Boolean {
    return try {
        val body = JSONObject().apply {
            put("user_id", ciyuanxiId); put("playlist_id", playlistId); put("song_hash", songHash)
        }.toString()
        val resp = AppApiService.postSigned("check_song_in_playlist", body)
        // A non-200 code and an exception both give false, so a failed lookup looks the same as a
        // song that is absent.
        if (resp.optInt("code") == 200) {
            resp.optJSONObject("data")?.optInt("in_playlist", 0) == 1
        } else false
    } catch (e: Exception) {
        Log.e("PlaylistApi", "checkSongInPlaylist error", e)
        false
    }
}
