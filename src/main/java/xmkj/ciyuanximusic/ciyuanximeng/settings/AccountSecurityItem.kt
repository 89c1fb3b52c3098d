/*
 * Draws one tappable settings card, for use inside a lazy list item, that opens account and
 * security settings. A title and subtitle are stacked on the left and an arrow icon sits on the
 * right. Tapping anywhere on the card calls the supplied callback, so the caller decides where it
 * goes.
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
fun LazyItemScope.AccountSecurityItem(onAccountSecurityClick: () -> Unit) {
  // Modifier order matters here. Clip comes before background and border so both follow the 18dp
  // rounded shape. Clickable comes before padding so the padded area also responds to taps.
  Row(
    modifier =
      Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(18.dp))
        .background(LightCard)
        .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
        .clickable(onClick = onAccountSecurityClick)
        .padding(horizontal = 16.dp, vertical = 13.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // Weight 1f gives the text column all the width the icon leaves, which pushes the arrow to the
    // end of the row.
    Column(modifier = Modifier.weight(1f)) {
      Text(
        "账号与安全",
        color = LightTextPrimary,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Default,
      )
      Text(
        "个人资料、头像、密码、退出登录",
        color = LightTextSecondary,
        fontSize = 11.sp,
        fontFamily = FontFamily.Default,
      )
    }
    Icon(
      IconsEx.ArrowRight(),
      null,
      modifier = Modifier.size(18.dp),
      tint = LightTextMuted,
    )
  }
}
