/*
 * Only passes a fixed notice to DynamicIslandHost.show and touches no loading state.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost

internal suspend fun weChatNotInstalledJob() {
    DynamicIslandHost.show("未安装微信")
}
