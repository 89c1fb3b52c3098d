/*
 * Shows the label that toLabel gives for the current play mode in the dynamic island.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

/**
 * 播放模式切换提示（灵动岛）。根据当前模式展示标签。
 */
suspend fun playModeNotice() {
    DynamicIslandHost.show(toLabel(MusicPlayer.playMode))
}
