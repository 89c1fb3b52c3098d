package xmkj.ciyuanximusic.ciyuanximeng.together

import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/** A song requested for a room's list (the keys of add_room_song). */
data class Song(
    val songName: String,
    val singer: String,
    val album: String,
    val coverUrl: String,
    val duration: Int,
    val source: String,
    val songHash: String,
    val originalId: String
) {
    companion object {
        /** Null for a result that names no song its source can play (neither hash nor id). */
        fun fromSearchResult(s: MusicSourceService.Song): Song? =
            if (s.hash.isEmpty() && s.id.isEmpty()) null
            else Song(s.name, s.artist, s.album, s.coverUrl, s.duration, s.source, s.hash, s.id)
    }
}
