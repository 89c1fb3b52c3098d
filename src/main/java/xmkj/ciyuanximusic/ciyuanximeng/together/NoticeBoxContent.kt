/*
 * Frames the room notice input in a rounded, tinted box that is 60 to 120 dp tall and shows a
 * muted hint while the notice state is empty. The caller passes the input as the inner composable,
 * which is drawn over the hint.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 房间公告输入框的外框，内容为空时显示占位提示 */
internal class NoticeBoxContent(private val notice: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        // clip comes before background so the tint fills only the rounded shape, and padding comes
        // after it so the tint also covers the padded edge.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp, max = 120.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(LightSurface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading notice.value here recomposes on each edit, so the hint is removed as soon as
            // one character is entered.
            if (notice.value.isEmpty()) {
                Text(
                    text = "输入房间公告（可留空）",
                    color = LightTextMuted,
                    fontSize = 13.sp
                )
            }
            // Drawn last so it overlays the hint.
            inner()
        }
    }
}
