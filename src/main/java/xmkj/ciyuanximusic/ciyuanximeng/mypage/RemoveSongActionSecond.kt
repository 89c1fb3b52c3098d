/*
 * Removes one song by index from shared list state and keeps the parallel cloud-id list and the
 * song count in step with it.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService

private class RemoveSongActionSecond(
    private val songs: MutableState<List<MusicSourceService.Song>>,
    private val index: Int,
    private val cloudSongIds: MutableState<List<Long>>,
    private val songCount: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        // Copies the list, removes the entry, and writes back a new list; the index must be valid
        // for songs.
        songs.value = songs.value.toMutableList().apply { removeAt(index) }
        val ids = cloudSongIds.value.toMutableList()
        // The check skips the id removal when the ids do not reach this index.
        if (index < ids.size) {
            ids.removeAt(index)
        }
        cloudSongIds.value = ids
        // The count comes from the updated list, so it matches the songs that remain.
        songCount.value = songs.value.size
    }
}
