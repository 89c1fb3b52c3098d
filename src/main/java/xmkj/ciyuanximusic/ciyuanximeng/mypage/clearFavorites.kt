/*
 * Resets both favorite states; ID 0 matches the no-playlist value that syncFavoritePlaylist checks
 * with favPid <= 0.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState

/** 出错时重置收藏歌单 ID 并清空收藏哈希集合 */
internal suspend fun clearFavorites(
    favoritePlaylistId: MutableState<Long>,
    favoriteHashes: MutableState<Set<String>>
) {
    favoritePlaylistId.value = 0L
    favoriteHashes.value = emptySet()
}
