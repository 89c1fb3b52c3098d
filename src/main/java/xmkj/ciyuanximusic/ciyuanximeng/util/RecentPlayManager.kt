package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

/**
 * 最近播放：播放器每开始一首歌记录一次，最新的在前，同一首歌只保留最近一次。
 */
object RecentPlayManager {
    private const val PREF_NAME = "recent_play"
    private const val KEY_SONGS = "songs"
    private const val MAX_RECENT = 100

    data class RecentSong(
        val name: String,
        val artist: String,
        val coverUrl: String,
        val hash: String,
        val duration: Int,
        val id: String,
        val localPath: String,
        val qualityTags: List<String>,
        val source: String,
        val playedAt: Long
    )

    @Synchronized
    fun record(context: Context, track: MusicPlayer.TrackInfo) {
        val song = RecentSong(track.name, track.artist, track.coverUrl, track.hash, track.duration, track.id,
            track.localPath, track.qualityTags, track.source, System.currentTimeMillis())
        val others = getAll(context).filterNot { it.id == song.id && it.hash == song.hash && it.localPath == song.localPath }
        val array = JSONArray()
        (listOf(song) + others).take(MAX_RECENT).forEach { s ->
            array.put(JSONObject().put("name", s.name).put("artist", s.artist).put("coverUrl", s.coverUrl)
                .put("hash", s.hash).put("duration", s.duration).put("id", s.id).put("localPath", s.localPath)
                .put("qualityTags", JSONArray(s.qualityTags)).put("source", s.source).put("playedAt", s.playedAt))
        }
        prefs(context).edit().putString(KEY_SONGS, array.toString()).apply()
    }

    /** Newest first. */
    fun getAll(context: Context): List<RecentSong> {
        val array = JSONArray(prefs(context).getString(KEY_SONGS, null) ?: return emptyList())
        return List(array.length()) { i ->
            val o = array.getJSONObject(i)
            val tags = o.optJSONArray("qualityTags") ?: JSONArray()
            RecentSong(o.optString("name"), o.optString("artist"), o.optString("coverUrl"), o.optString("hash"),
                o.optInt("duration"), o.optString("id"), o.optString("localPath"),
                List(tags.length()) { tags.getString(it) }, o.optString("source"), o.optLong("playedAt"))
        }
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_SONGS).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
