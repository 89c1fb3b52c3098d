/*
 * Saves and restores the player session: queue, queue index, play mode, current track and
 * position, as JSON strings and primitives in the "playback_state" preferences. saveState reads
 * MusicPlayer's live fields. loadState only builds a PlaybackState snapshot and leaves applying it
 * to the caller. Damaged data is tolerated: an unreadable queue entry ends the queue there,
 * unreadable tags become an empty list, and an unreadable current track becomes null.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context

import org.json.JSONArray
import org.json.JSONObject

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

object PlaybackStateManager {

    /** Persists the entire play queue, current index, mode, track info and position to SharedPreferences. */
    fun saveState(context: Context) {
        val prefs = context.getSharedPreferences("playback_state", Context.MODE_PRIVATE)
        val editor = prefs.edit()

        // Save play queue
        val queueJson = JSONArray()
        for (track in MusicPlayer.playQueue) {
            val obj = JSONObject()
            obj.put("name", track.name)
            obj.put("artist", track.artist)
            obj.put("coverUrl", track.coverUrl)
            obj.put("hash", track.hash)
            obj.put("duration", track.duration)
            obj.put("id", track.id)
            obj.put("localPath", track.localPath)
            // Tags go in as a nested JSON array, which loadState reads back with optJSONArray.
            obj.put("qualityTags", JSONArray(track.qualityTags))
            obj.put("source", track.source)
            queueJson.put(obj)
        }
        editor.putString("play_queue", queueJson.toString())
        editor.putInt("current_index", MusicPlayer.currentQueueIndex)
        // The mode is stored by ordinal, so reordering PlayMode constants changes which mode a
        // saved value restores.
        editor.putInt("play_mode", MusicPlayer.playMode.ordinal)

        // Save current track info (even when queue is empty, remember what was playing)
        val current = MusicPlayer.currentTrack
        // With no current track, nothing is written and any "current_track" value from an earlier
        // save stays in storage.
        if (current != null) {
            val obj = JSONObject()
            obj.put("name", current.name)
            obj.put("artist", current.artist)
            obj.put("coverUrl", current.coverUrl)
            obj.put("hash", current.hash)
            obj.put("duration", current.duration)
            obj.put("id", current.id)
            obj.put("localPath", current.localPath)
            obj.put("qualityTags", JSONArray(current.qualityTags))
            obj.put("source", current.source)
            editor.putString("current_track", obj.toString())
        }

        // Save play position
        val exo = MusicPlayer._exoPlayer
        if (exo != null) {
            // A position is kept only when it lies strictly between 0 and the duration. For
            // example, 5000 of 200000 ms is saved, while a position at or past the end, or an
            // unset negative duration, stores 0.
            val pos = if (exo.currentPosition > 0 && exo.currentPosition < exo.duration) exo.currentPosition else 0L
            editor.putLong("play_position", pos)
        } else {
            editor.putLong("play_position", 0L)
        }

        // apply writes all keys in one batch, asynchronously.
        editor.apply()
    }

    /** Restores the saved playback state from SharedPreferences, or returns null if nothing was saved. */
    fun loadState(context: Context): PlaybackState? {
        val prefs = context.getSharedPreferences("playback_state", Context.MODE_PRIVATE)
        val queueJson = prefs.getString("play_queue", null)
        val currentTrackJson = prefs.getString("current_track", null)

        // Returns null only when neither a queue nor a current track was ever saved.
        if (queueJson == null && currentTrackJson == null) return null

        // -1 means no index was stored. It is not checked against the rebuilt queue size.
        val index = prefs.getInt("current_index", -1)
        val position = prefs.getLong("play_position", 0L)
        val playModeOrdinal = prefs.getInt("play_mode", 0)

        // Restore play queue
        val queue = mutableListOf<MusicPlayer.TrackInfo>()
        if (queueJson != null) {
            try {
                val array = JSONArray(queueJson)
                for (i in 0 until array.length()) {
                    // A failing entry triggers break, so later entries are dropped too. If entry 3
                    // of 5 lacks "name", the queue holds 2 tracks, and a saved index of 4 then
                    // points past its end.
                    try {
                        val obj = array.getJSONObject(i)
                        // Tag errors are caught separately, so a track with bad tags is still kept
                        // with no tags.
                        val tags = try {
                            val arr = obj.optJSONArray("qualityTags")
                            if (arr != null) {
                                List(arr.length()) { j -> arr.getString(j) }
                            } else emptyList()
                        } catch (e: Exception) { emptyList() }
                        // name, artist, coverUrl, hash, duration and id are required and throw if
                        // absent. localPath and source default to "".
                        queue.add(
                            MusicPlayer.TrackInfo(
                                name = obj.getString("name"),
                                artist = obj.getString("artist"),
                                coverUrl = obj.getString("coverUrl"),
                                hash = obj.getString("hash"),
                                duration = obj.getInt("duration"),
                                id = obj.getString("id"),
                                localPath = obj.optString("localPath", ""),
                                qualityTags = tags,
                                source = obj.optString("source", "")
                            )
                        )
                    } catch (e: Exception) { break }
                }
            } catch (e: Exception) {
                // Queue was corrupted, discard it
            }
        }

        // Restore current track info
        var savedTrack: MusicPlayer.TrackInfo? = null
        if (currentTrackJson != null) {
            try {
                // A parse failure leaves savedTrack null, but the restored queue is still
                // returned.
                val obj = JSONObject(currentTrackJson)
                val tags = try {
                    val arr = obj.optJSONArray("qualityTags")
                    if (arr != null) {
                        List(arr.length()) { j -> arr.getString(j) }
                    } else emptyList()
                } catch (e: Exception) { emptyList() }
                savedTrack = MusicPlayer.TrackInfo(
                    name = obj.getString("name"),
                    artist = obj.getString("artist"),
                    coverUrl = obj.getString("coverUrl"),
                    hash = obj.getString("hash"),
                    duration = obj.getInt("duration"),
                    id = obj.getString("id"),
                    localPath = obj.optString("localPath", ""),
                    qualityTags = tags,
                    source = obj.optString("source", "")
                )
            } catch (e: Exception) {
                // Track info corrupted
            }
        }

        // An ordinal outside the enum's range, such as a stored 7 when there are fewer constants,
        // falls back to REPEAT_ALL.
        val mode = MusicPlayer.PlayMode.values().getOrNull(playModeOrdinal) ?: MusicPlayer.PlayMode.REPEAT_ALL

        return PlaybackState(queue, index, savedTrack, position, mode)
    }

    /** Snapshot of a persisted playback session. */
    data class PlaybackState(
        val queue: List<MusicPlayer.TrackInfo>,
        val currentIndex: Int,
        val currentTrack: MusicPlayer.TrackInfo?,
        val playPosition: Long,
        val playMode: MusicPlayer.PlayMode
    )
}
