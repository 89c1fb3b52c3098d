/*
 * Builds a JSON request for one song and a user's playlist, sends it through
 * AppApiService.postSigned as add_song_to_playlist, and wraps the outcome in a Result that holds
 * the reported song count.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log

import org.json.JSONObject

internal suspend fun addSongToPlaylistRemote(song: MusicSourceService.Song, ciyuanxiId: String, playlistId: Long): Result<Int> {
    return try {
        // Maps the display source name to the server's platform code
        val source = when (song.source) {
            "QQ" -> "tx"; "酷我" -> "kw"; "网易" -> "wy"; "咪咕" -> "mg"; else -> "kg"
        }
        // Any source name not listed above falls through to kg, and songUrl is always sent empty.
        val songJson = JSONObject().apply {
            put("songName", song.name); put("singer", song.artist); put("albumName", song.album)
            put("cover", song.coverUrl); put("duration", song.duration); put("source", source)
            put("songUrl", ""); put("originalId", song.id); put("song_hash", song.hash)
        }
        val body = JSONObject().apply {
            put("user_id", ciyuanxiId); put("playlist_id", playlistId); put("song", songJson)
        }.toString()
        val resp = AppApiService.postSigned("add_song_to_playlist", body)
        if (resp.optInt("code") == 200) {
            // A code of 200 with no data object or no song_count gives 0, not a failure.
            Result.success(resp.optJSONObject("data")?.optInt("song_count") ?: 0)
        } else {
            Result.failure(Exception(resp.optString("msg", "添加失败")))
        }
    } catch (e: Exception) {
        Log.e("PlaylistApi", "addSongToPlaylist error", e)
        Result.failure(e)
    }
}
