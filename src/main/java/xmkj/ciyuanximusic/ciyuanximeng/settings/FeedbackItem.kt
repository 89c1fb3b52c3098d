/*
 * Draws a rounded, clickable settings card that opens feedback. The title and subtitle sit on the
 * left and an arrow icon sits on the right. A tap anywhere on the row calls onFeedbackClick. It is
 * declared on LazyItemScope, so it can only be used inside a lazy list item. Its colours come from
 * the package-level values LightCard, LightBorder and the LightText ones.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx

@Composable
internal fun LazyItemScope.FeedbackItem(
    onFeedbackClick: () -> Unit
) {
    // Modifier order matters here. clip comes before background, so the fill gets rounded corners.
    // clickable comes after clip, so the ripple stays inside the shape. padding comes last, so the
    // padded area still responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
            .clickable(onClick = onFeedbackClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all the width left over after the 18dp icon, which
        // pushes the arrow to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "反馈与建议",
                color = LightTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                fontFamily = FontFamily.Default
            )
            Text(
                text = "告诉我们你的想法和意见",
                color = LightTextSecondary,
                fontSize = 11.sp,
                fontFamily = FontFamily.Default
            )
        }
        // The null contentDescription treats the arrow as decorative, so accessibility services
        // read only the two text labels.
        Icon(
            painter = IconsEx.ArrowRight(),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = LightTextMuted
        )
    }
}
