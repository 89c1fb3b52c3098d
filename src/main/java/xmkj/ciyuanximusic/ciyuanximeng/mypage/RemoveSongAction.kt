/*
 * Removes the song at a fixed index from an observable list, drops the cloud id at the same
 * position if one exists, and then refreshes the stored count.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

internal class RemoveSongAction(
    private val songs: MutableState<List<MusicSourceService.Song>>,
    private val index: Int,
    private val cloudSongIds: MutableState<List<Long>>,
    private val songCount: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        // The index must lie within the song list, or removeAt throws.
        songs.value = songs.value.toMutableList().apply { removeAt(index) }
        val tempIds = cloudSongIds.value.toMutableList()
        // The id list may be shorter than the song list; in that case it is left as it is.
        if (index < tempIds.size) tempIds.removeAt(index)
        cloudSongIds.value = tempIds
        songCount.value = songs.value.size
    }
}
