/*
 * Compose settings row for crash logs that shows how many crash records are still unreported and
 * calls onCrashLogClick when tapped. The count lives in local state, and
 * CrashReportManager.loadCrashCount fills it once when the row enters composition.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx

/** 崩溃日志导航项 */
@Composable
internal fun LazyItemScope.SettingsCrashLogItem(
    context: Context,
    onCrashLogClick: () -> Unit,
) {
    // Starts at 0, so the row shows the no-records message until the load writes a value. The
    // remembered value is lost if the lazy item leaves composition, and a new load runs when it
    // comes back.
    val pendingCrashCount = remember { mutableStateOf(0) }
    // Keyed on Unit, so it does not rerun on recomposition or when context changes.
    LaunchedEffect(Unit) {
        // Passes the state holder itself, so the manager writes the count into it.
        CrashReportManager.loadCrashCount(context, pendingCrashCount)
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
            .clickable(onClick = onCrashLogClick)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) takes the leftover width, which keeps the arrow at the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "崩溃日志",
                color = LightTextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
            )
            // With a count of 3 this shows "有 3 条未上报记录" in red. Zero or any negative value gives
            // the grey "暂无崩溃记录".
            Text(
                text = if (pendingCrashCount.value > 0)
                    "有 ${pendingCrashCount.value} 条未上报记录" else "暂无崩溃记录",
                color = if (pendingCrashCount.value > 0)
                    Color(0xFFE74C3C) else LightTextSecondary,
                fontSize = 11.sp,
            )
        }
        // contentDescription is null because the arrow is decorative and the text already labels
        // the row.
        Icon(
            painter = IconsEx.ArrowRight(),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = LightTextMuted,
        )
    }
}
