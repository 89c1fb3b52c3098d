/*
 * Maps each remote playlist entry one-to-one into Song, preserving order and copying fields across
 * by name.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi

/** 远程歌单详情 → 通用 Song 列表 */
internal suspend fun playlistDetailSongs(detail: PlaylistApi.PlaylistDetail): List<MusicSourceService.Song> {
    return detail.songs.map {
        // Two-letter source codes become display labels; any code not listed falls back to the
        // same label as "kg", so source is never left as the raw code.
        MusicSourceService.Song(
            name = it.songName,
            artist = it.singer,
            album = it.albumName,
            coverUrl = it.cover,
            hash = it.songHash,
            duration = it.duration,
            id = it.originalId,
            source = when (it.source) {
                "tx" -> "QQ"
                "wy" -> "网易"
                "kg" -> "酷狗"
                "kw" -> "酷我"
                "mg" -> "咪咕"
                else -> "酷狗"
            }
        )
    }
}
