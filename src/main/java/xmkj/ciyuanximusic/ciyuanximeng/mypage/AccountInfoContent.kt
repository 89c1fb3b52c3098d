/*
 * Draws the account details card as one lazy-list item. An instance holds the ID, role and status
 * strings plus a status color, and calling invoke inside a LazyItemScope lays them out as three
 * labeled rows in a rounded, bordered column, split by inset dividers. Only the status row is
 * passed a color argument.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

internal class AccountInfoContent(
    private val ciyuanxiId: String,
    private val roleText: String,
    private val statusText: String,
    private val statusColor: androidx.compose.ui.graphics.Color
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Clip comes before background so the LightCard fill takes the 18dp rounded corners, and
        // the border reuses the same shape so its outline lines up with the clipped edge.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(LightCard)
                .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            InfoRow("次惜号", ciyuanxiId)
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = LightBorder)
            InfoRow("角色", roleText)
            HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = LightBorder)
            InfoRow("账号状态", statusText, statusColor)
        }
    }
}
