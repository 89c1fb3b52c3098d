/*
 * Loads one playlist's header and songs, with a one-minute per-playlist memory cache kept in
 * PlaylistApi's detailCache and detailCacheTime maps. A fresh hit returns at once; otherwise the
 * reply is parsed into a CloudPlaylist and CloudSong list, and the resulting PlaylistDetail is
 * stored with the current time. Non-200 replies and exceptions are never cached and come back as
 * failed Results.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun PlaylistApi.getPlaylistDetailRemote(
    ciyuanxiId: String, playlistId: Long,
    useCache: Boolean = true
): Result<PlaylistApi.PlaylistDetail> = withContext(Dispatchers.IO) {
    try {
        // With useCache false the lookup is skipped, but a successful reply still refreshes the
        // cache.
        if (useCache) {
            val cached = detailCache[playlistId]
            // A missing timestamp counts as 0, so such an entry is always treated as expired.
            val cachedTime = detailCacheTime[playlistId] ?: 0L
            // cached details stay valid for one minute
            if (cached != null && System.currentTimeMillis() - cachedTime < 60000L) {
                return@withContext Result.success(cached)
            }
        }
        val obj = JSONObject().apply {
            put("user_id", ciyuanxiId)
            put("playlist_id", playlistId)
        }
        val resp = AppApiService.postSigned("get_playlist_detail", obj.toString())
        if (resp.optInt("code") == 200) {
            val data = resp.optJSONObject("data")
            val p = data?.optJSONObject("playlist")
            // A reply without a playlist object gets an empty placeholder with id 0 rather than
            // failing.
            val playlist = if (p != null) {
                PlaylistApi.CloudPlaylist(
                    id = p.optLong("id"),
                    name = p.optString("name"),
                    description = p.optString("description"),
                    coverUrl = p.optString("cover_url"),
                    songCount = p.optInt("song_count"),
                    isFavorite = p.optInt("is_favorite", 0),
                    createdAt = p.optString("created_at"),
                    updatedAt = p.optString("updated_at")
                )
            } else PlaylistApi.CloudPlaylist(0, "", "", "", 0, 0, "", "")

            val songsArr = data?.optJSONArray("songs")
            val songs = mutableListOf<PlaylistApi.CloudSong>()
            if (songsArr != null) {
                for (i in 0 until songsArr.length()) {
                    // Array entries that are not JSON objects are skipped, so songs can be shorter
                    // than the array.
                    val s = songsArr.optJSONObject(i) ?: continue
                    songs.add(PlaylistApi.CloudSong(
                        id = s.optLong("id"),
                        songHash = s.optString("song_hash"),
                        songName = s.optString("songName"),
                        singer = s.optString("singer"),
                        albumName = s.optString("albumName"),
                        cover = s.optString("cover"),
                        duration = s.optInt("duration"),
                        source = s.optString("source"),
                        songUrl = s.optString("songUrl"),
                        originalId = s.optString("originalId"),
                        sortOrder = s.optInt("sort_order")
                    ))
                }
            }
            val result = PlaylistApi.PlaylistDetail(playlist, songs)
            detailCache[playlistId] = result
            // The time is taken after parsing; stored at 10,000 ms, a call at 69,999 ms hits the
            // cache and one at 70,000 ms refetches.
            detailCacheTime[playlistId] = System.currentTimeMillis()
            Result.success(result)
        } else {
            val msg = resp.optString("msg", "获取失败")
            Result.failure(Exception(msg))
        }
    } catch (e: Exception) {
        Log.e("PlaylistApi", "getPlaylistDetail error", e)
        Result.failure(e)
    }
}
