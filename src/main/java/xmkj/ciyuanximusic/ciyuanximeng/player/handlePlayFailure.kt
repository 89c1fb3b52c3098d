/*
 * Handles a failed play by skipping to the next track when allowed, otherwise stopping with a
 * notice.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

internal suspend fun MusicPlayer.handlePlayFailure() {
    // 非房间模式、队列中还有下一首且连续错误未超限时自动切到下一首，否则停止播放
    if (!MusicPlayer.isInRoom
        && MusicPlayer.playQueue.size > 1
        && (MusicPlayer.playMode != MusicPlayer.PlayMode.SEQUENCE || MusicPlayer.currentQueueIndex < MusicPlayer.playQueue.size - 1)
        && MusicPlayer.consecutiveErrorCount <= MusicPlayer.maxConsecutiveErrors
    ) {
        MusicPlayer.playNext()
    } else {
        // Resetting the count lets a later run of failures start from zero.
        MusicPlayer.consecutiveErrorCount = 0
        MusicPlayer.isPlaying = false
        DynamicIslandHost.show("获取播放链接失败，已停止 (╥﹏╥)")
    }
}
