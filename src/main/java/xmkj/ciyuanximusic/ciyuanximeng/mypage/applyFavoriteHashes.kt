/*
 * Replaces the whole favorite-hash state with the given set so readers recompose.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState

/** 远程收藏歌曲列表加载完成后写入收藏哈希集合 */
internal suspend fun applyFavoriteHashes(favHashes: Set<String>, favoriteHashes: MutableState<Set<String>>) {
    favoriteHashes.value = favHashes
}
