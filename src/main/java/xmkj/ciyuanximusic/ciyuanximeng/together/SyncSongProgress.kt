/*
 * Reports playback position, then updates local state only if the call didn't throw; otherwise it
 * just sets a toast.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 同步歌曲进度：上报成功后更新本地播放位置与起播时间。 */
internal suspend fun syncSongProgress(
    roomId: String,
    myCid: String,
    pos: Int,
    currentPosition: MutableState<Int>,
    songStartedAt: MutableState<Long>,
    toast: MutableState<String>
) {
    try {
        TogetherApi.updateSongProgress(roomId, myCid, pos)
        currentPosition.value = pos
        // pos is treated as seconds: at now=1000s and pos=30, the start time becomes 970.
        songStartedAt.value = ((System.currentTimeMillis() / 1000) - pos)
    } catch (e: Exception) {
        toast.value = "同步进度失败"
    }
}
