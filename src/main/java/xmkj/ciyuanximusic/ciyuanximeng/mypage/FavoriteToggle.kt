/*
 * Adds a hash to or removes it from an observable set of favorite hashes.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState

internal class FavoriteToggle(
    private val favoriteHashes: MutableState<Set<String>>
) : Function2<String, Boolean, Unit> {
    override fun invoke(hash: String, fav: Boolean) {
        // Assigns a new set, and adding a hash that is already present leaves the contents
        // unchanged.
        favoriteHashes.value = if (fav) favoriteHashes.value + hash else favoriteHashes.value - hash
    }
}
