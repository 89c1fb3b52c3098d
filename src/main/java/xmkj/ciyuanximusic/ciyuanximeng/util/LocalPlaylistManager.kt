/*
 * Keeps user-made playlists as one JSON array string in private SharedPreferences, and converts
 * songs between MusicSourceService.Song and a stored form that uses short source codes. Every read
 * parses the whole array into LocalPlaylist and LocalSong values. Every change loads the full
 * list, edits a copy and writes the whole array back through saveAll. init must run before any
 * other call, or ensureInit throws IllegalStateException.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import org.json.JSONArray
import org.json.JSONObject

object LocalPlaylistManager {

    private const val TAG = "LocalPlaylistManager"
    private const val PREFS_NAME = "local_playlists_prefs"
    private const val KEY_PLAYLISTS = "playlists"
    private const val ID_PREFIX = "local_"

    /**
     * Null until init runs. Once set it is never replaced, so later init calls with another
     * Context have no effect.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        if (prefs == null) prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun ensureInit(): SharedPreferences =
        prefs ?: throw IllegalStateException("LocalPlaylistManager 未初始化，请先调用 init()")

    // ── 数据 ──────────────────────────────────────────────────────────────

    data class LocalSong(
        val hash: String,
        val name: String,
        val artist: String,
        val album: String,
        val cover: String,
        val duration: Int,
        val source: String,       // 来源代码
        val originalId: String    // 原始ID
    )

    data class LocalPlaylist(
        val id: String,
        val name: String,
        val description: String,
        val coverLocalPath: String,
        val createdAt: Long,
        val songs: List<LocalSong>
    )

    // ── 持久化 ────────────────────────────────────────────────────────────

    fun getAllPlaylists(): List<LocalPlaylist> {
        // A missing key falls back to "[]", so a fresh install yields an empty list instead of a
        // parse error.
        val json = ensureInit().getString(KEY_PLAYLISTS, "[]") ?: "[]"
        val result = mutableListOf<LocalPlaylist>()
        // Fields missing from an entry read as "" or 0 through the opt getters, so old or partial
        // records still load.
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                // Array entries that are not JSON objects are skipped, not treated as errors.
                val obj = arr.optJSONObject(i) ?: continue
                val songsJson = obj.optJSONArray("songs") ?: JSONArray()
                val songs = mutableListOf<LocalSong>()
                for (j in 0 until songsJson.length()) {
                    val s = songsJson.optJSONObject(j) ?: continue
                    songs.add(
                        LocalSong(
                            hash = s.optString("hash"),
                            name = s.optString("name"),
                            artist = s.optString("artist"),
                            album = s.optString("album"),
                            cover = s.optString("cover"),
                            duration = s.optInt("duration"),
                            source = s.optString("source"),
                            originalId = s.optString("originalId")
                        )
                    )
                }
                result.add(
                    LocalPlaylist(
                        id = obj.optString("id"),
                        name = obj.optString("name"),
                        description = obj.optString("description"),
                        coverLocalPath = obj.optString("coverLocalPath"),
                        createdAt = obj.optLong("createdAt"),
                        songs = songs
                    )
                )
            }
        } catch (e: Exception) {
            // On a parse failure the method returns the playlists already collected before the
            // error, so the list may be partial.
            Log.e(TAG, "getAllPlaylists parse error", e)
        }
        return result
    }

    /**
     * Reparses storage on each call and returns null when no playlist has this id.
     */
    fun getPlaylist(playlistId: String): LocalPlaylist? =
        getAllPlaylists().firstOrNull { it.id == playlistId }

    fun createPlaylist(name: String, description: String, coverLocalPath: String): String {
        // Fails fast before reading or building anything.
        ensureInit()
        val all = getAllPlaylists().toMutableList()
        // The id is the prefix plus the millisecond clock, so a clock value of 1234 gives
        // "local_1234". createdAt reads the clock again and can differ from the id's number.
        val id = "$ID_PREFIX${System.currentTimeMillis()}"
        all.add(
            LocalPlaylist(
                id = id,
                name = name,
                description = description,
                coverLocalPath = coverLocalPath,
                createdAt = System.currentTimeMillis(),
                songs = emptyList()
            )
        )
        saveAll(all)
        return id
    }

    fun updatePlaylist(playlistId: String, name: String, description: String, coverLocalPath: String) {
        val all = getAllPlaylists().toMutableList()
        val idx = all.indexOfFirst { it.id == playlistId }
        // An unknown id is a silent no-op, and nothing is written.
        if (idx < 0) return
        val old = all[idx]
        // An empty argument keeps the old value, so these fields cannot be cleared. For example,
        // updatePlaylist(id, "", "new", "") changes only the description.
        all[idx] = old.copy(
            name = name.ifEmpty { old.name },
            description = description.ifEmpty { old.description },
            coverLocalPath = coverLocalPath.ifEmpty { old.coverLocalPath }
        )
        saveAll(all)
    }

    fun deletePlaylist(playlistId: String) {
        // When no playlist matches, the unchanged list is still written back.
        val all = getAllPlaylists().filter { it.id != playlistId }
        saveAll(all)
    }

    /** 向歌单添加歌曲，若非空 hash 已存在则跳过（防重），返回是否成功添加 */
    fun addSongToPlaylist(playlistId: String, song: LocalSong): Boolean {
        val all = getAllPlaylists().toMutableList()
        val idx = all.indexOfFirst { it.id == playlistId }
        if (idx < 0) return false
        val old = all[idx]
        // The duplicate check only applies to non-empty hashes, so songs without a hash are
        // appended every time.
        if (old.songs.any { it.hash == song.hash && it.hash.isNotEmpty() }) return false
        all[idx] = old.copy(songs = old.songs + song)
        saveAll(all)
        return true
    }

    fun removeSongFromPlaylist(playlistId: String, songHash: String) {
        val all = getAllPlaylists().toMutableList()
        val idx = all.indexOfFirst { it.id == playlistId }
        if (idx < 0) return
        val old = all[idx]
        // Drops every song whose hash matches. Passing "" removes all songs that have no hash.
        all[idx] = old.copy(songs = old.songs.filter { it.hash != songHash })
        saveAll(all)
    }

    fun toLocalSong(song: MusicSourceService.Song): LocalSong {
        // Maps display source names to two-letter codes, and any other name becomes "kg". A round
        // trip through toSong therefore turns an unknown source into "酷狗".
        val native = when (song.source) {
            "网易" -> "wy"
            "QQ" -> "tx"
            "酷我" -> "kw"
            "酷狗" -> "kg"
            "咪咕" -> "mg"
            else -> "kg"
        }
        return LocalSong(
            hash = song.hash, name = song.name, artist = song.artist,
            album = song.album, cover = song.coverUrl,
            duration = song.duration, source = native,
            originalId = song.id
        )
    }

    fun toSong(localSong: LocalSong): MusicSourceService.Song {
        // This mapping is the reverse of toLocalSong. For example, "tx" gives "QQ", and an
        // unrecognised code falls back to "酷狗".
        val apiSource = when (localSong.source) {
            "wy" -> "网易"
            "tx" -> "QQ"
            "kw" -> "酷我"
            "kg" -> "酷狗"
            "mg" -> "咪咕"
            else -> "酷狗"
        }
        return MusicSourceService.Song(
            name = localSong.name, artist = localSong.artist,
            album = localSong.album, coverUrl = localSong.cover,
            hash = localSong.hash, duration = localSong.duration,
            id = localSong.originalId, source = apiSource
        )
    }

    // ── 内部 ──────────────────────────────────────────────────────────────

    private fun saveAll(list: List<LocalPlaylist>) {
        ensureInit()
        val arr = JSONArray()
        for (p in list) {
            val obj = JSONObject()
            obj.put("id", p.id)
            obj.put("name", p.name)
            obj.put("description", p.description)
            obj.put("coverLocalPath", p.coverLocalPath)
            // Stored as a JSON number so that optLong reads it back exactly.
            obj.put("createdAt", p.createdAt)
            val songsArr = JSONArray()
            for (s in p.songs) {
                val sObj = JSONObject()
                sObj.put("hash", s.hash)
                sObj.put("name", s.name)
                sObj.put("artist", s.artist)
                sObj.put("album", s.album)
                sObj.put("cover", s.cover)
                sObj.put("duration", s.duration)
                sObj.put("source", s.source)
                sObj.put("originalId", s.originalId)
                songsArr.put(sObj)
            }
            // Songs are nested inside each playlist object, so deleting a playlist also removes
            // its songs.
            obj.put("songs", songsArr)
            arr.put(obj)
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next getAllPlaylists already sees this list.
        ensureInit().edit().putString(KEY_PLAYLISTS, arr.toString()).apply()
    }
}
