/*
 * Converts each local song via LocalPlaylistManager.toSong, keeping playlist order; an empty
 * playlist yields an empty list.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

/** 本地歌单 → 通用 Song 列表 */
internal suspend fun localPlaylistSongs(playlist: LocalPlaylistManager.LocalPlaylist): List<MusicSourceService.Song> {
    return playlist.songs.map { LocalPlaylistManager.toSong(it) }
}
