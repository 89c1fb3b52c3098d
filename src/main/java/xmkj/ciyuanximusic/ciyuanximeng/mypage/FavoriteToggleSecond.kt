/*
 * Toggles a hash's membership in an observable set, where true adds the hash and false removes it.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState

private class FavoriteToggleSecond(
    private val favoriteHashes: MutableState<Set<String>>
) : Function2<String, Boolean, Unit> {
    override fun invoke(hash: String, fav: Boolean) {
        // Writes a fresh set instead of mutating the old one.
        favoriteHashes.value = if (fav) {
            favoriteHashes.value + hash
        } else {
            favoriteHashes.value - hash
        }
    }
}
