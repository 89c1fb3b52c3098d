/*
 * Shows a fixed "added to queue" notice in the dynamic island.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

/**
 * 提示已添加到播放队列（灵动岛）。
 */
suspend fun addedToQueueNotice() {
    DynamicIslandHost.show("已添加到播放队列")
}
