/*
 * Click handler that passes the bound song's id to onRemoveSong, then increments refreshTrigger so
 * readers of that state see a change.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 移除行动：触发上游移除 + 刷新列表 */
internal class RemoveSongAction(
    private val onRemoveSong: (songId: Long) -> Unit,
    private val song: TogetherApi.RoomSong,
    private val refreshTrigger: MutableState<Int>
) : () -> Unit {
    override fun invoke() {
        onRemoveSong(song.id)
        refreshTrigger.value += 1
    }
}
