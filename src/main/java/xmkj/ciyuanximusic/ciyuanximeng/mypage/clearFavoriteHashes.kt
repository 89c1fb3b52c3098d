/*
 * Empties the favorite-hash state while leaving the favorite playlist ID untouched.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState

/** 获取不到收藏歌单时清空收藏哈希集合 */
internal suspend fun clearFavoriteHashes(favoriteHashes: MutableState<Set<String>>) {
    favoriteHashes.value = emptySet()
}
