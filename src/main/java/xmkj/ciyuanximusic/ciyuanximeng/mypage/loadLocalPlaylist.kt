/*
 * Delegates the lookup to LocalPlaylistManager; callers must handle the nullable result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager

/** 加载单个本地歌单 */
internal suspend fun loadLocalPlaylist(playlistId: String): LocalPlaylistManager.LocalPlaylist? {
    return LocalPlaylistManager.getPlaylist(playlistId)
}
