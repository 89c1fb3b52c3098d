/*
 * Adds many songs in one request by turning each song into a JSON object in one array. The array
 * goes to postSigned as batch_add_songs_to_playlist, together with the user and playlist ids, and
 * the response data object comes back inside a Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun batchAddSongsToPlaylistRemote(songs: List<MusicSourceService.Song>, ciyuanxiId: String, playlistId: Long): Result<JSONObject> {
    return try {
        val songsArr = JSONArray()
        // An empty list still sends a request, with an empty songs array.
        for (song in songs) {
            // Maps the display source name to the server's platform code
            val source = when (song.source) {
                "QQ" -> "tx"; "酷我" -> "kw"; "网易" -> "wy"; "咪咕" -> "mg"; else -> "kg"
            }
            songsArr.put(JSONObject().apply {
                put("songName", song.name); put("singer", song.artist); put("albumName", song.album)
                put("cover", song.coverUrl); put("duration", song.duration); put("source", source)
                put("songUrl", ""); put("originalId", song.id); put("song_hash", song.hash)
            })
        }
        val body = JSONObject().apply {
            put("user_id", ciyuanxiId); put("playlist_id", playlistId); put("songs", songsArr)
        }.toString()
        val resp = AppApiService.postSigned("batch_add_songs_to_playlist", body)
        if (resp.optInt("code") == 200) {
            // The data object is passed through unread, and when it is absent a new empty
            // JSONObject is returned, so a success never holds null.
            Result.success(resp.optJSONObject("data") ?: JSONObject())
        } else {
            Result.failure(Exception(resp.optString("msg", "批量添加失败")))
        }
    } catch (e: Exception) {
        Log.e("PlaylistApi", "batchAddSongsToPlaylist error", e)
        Result.failure(e)
    }
}
