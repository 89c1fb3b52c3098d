/*
 * Sets the room's current song and hides the song list only if that call returns without throwing;
 * otherwise it sets a toast.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 切歌动作：设置当前歌曲并关闭列表。 */
internal suspend fun switchSong(
    roomId: String,
    myCid: String,
    songId: Long,
    showSongList: MutableState<Boolean>,
    toast: MutableState<String>
) {
    try {
        TogetherApi.setCurrentSong(roomId, myCid, songId)
        showSongList.value = false
    } catch (e: Exception) {
        toast.value = "切歌失败"
    }
}
