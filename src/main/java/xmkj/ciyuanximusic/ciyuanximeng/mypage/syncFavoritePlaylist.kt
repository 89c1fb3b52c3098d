/*
 * Fetches or creates the remote favorites playlist, records its ID, then collects the hashes of
 * its songs. Hash writes switch to Main, while the ID is written on the calling dispatcher.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi

/**
 * 拉取远程「收藏」歌单：写入收藏歌单 ID 与收藏哈希集合。
 * 失败时清空并退出。
 */
internal suspend fun syncFavoritePlaylist(
    favCiyuanxiId: String,
    favoritePlaylistId: MutableState<Long>,
    favoriteHashes: MutableState<Set<String>>
) {
    try {
        val favResult = PlaylistApi.getOrCreateFavoritePlaylist(favCiyuanxiId)
        // A failed result becomes 0, so the next check clears the hashes and returns.
        val favPid = favResult.getOrNull() ?: 0L
        favoritePlaylistId.value = favPid

        if (favPid <= 0L) {
            withContext(Dispatchers.Main) { clearFavoriteHashes(favoriteHashes) }
            return
        }

        val favDetail = PlaylistApi.getPlaylistDetail(
            ciyuanxiId = favCiyuanxiId,
            playlistId = favPid
        )
        // A failed detail fetch yields an empty set but keeps the stored ID.
        val favHashes = if (favDetail.isSuccess) {
            favDetail.getOrThrow().songs.map { it.songHash }.toHashSet()
        } else {
            emptySet()
        }
        withContext(Dispatchers.Main) { applyFavoriteHashes(favHashes, favoriteHashes) }
    } catch (e: Exception) {
        // Any exception thrown in the block resets both the ID and the hashes.
        withContext(Dispatchers.Main) { clearFavorites(favoritePlaylistId, favoriteHashes) }
    }
}
