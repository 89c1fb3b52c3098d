/*
 * Frames the room description input in a rounded, tinted box that is 80 to 160 dp tall and shows a
 * muted hint while the shared description state is empty. The caller passes the input itself as
 * the inner composable, which is drawn over the hint.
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

/** 房间简介输入框的外框，内容为空时显示占位提示 */
internal class DescriptionBoxContent(private val description: MutableState<String>) {
    @Composable
    operator fun invoke(inner: @Composable () -> Unit) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 80.dp, max = 160.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(LightSurface)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // Reading description.value here makes the box recompose on every text change, so the
            // hint appears only while the string is empty.
            if (description.value.isEmpty()) {
                Text(
                    text = "输入房间简介（可留空）",
                    color = LightTextMuted,
                    fontSize = 13.sp
                )
            }
            // Drawn after the hint, so inside the Box the input sits on top of it at the same
            // top-start corner.
            inner()
        }
    }
}
