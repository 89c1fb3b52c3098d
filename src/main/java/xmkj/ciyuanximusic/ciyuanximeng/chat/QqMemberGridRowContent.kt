/*
 * Draws one member avatar per previewed member in the flow row, flagging the avatar whose
 * ciyuanxiId equals the current user's id.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi

internal class QqMemberGridRowContent(private val preview: List<ChatApi.Member>, private val myCiyuanxiId: String, private val itemWidth: Dp) {
    @Composable
    operator fun invoke(flowRowScope: FlowRowScope) {
        // Members are drawn in list order, each at the same fixed itemWidth.
        preview.forEach { mem ->
            MemberGridAvatar(mem, mem.ciyuanxiId == myCiyuanxiId, itemWidth)
        }
    }
}
