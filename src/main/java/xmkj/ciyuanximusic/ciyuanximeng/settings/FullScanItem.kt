/*
 * Renders a tappable settings row that starts a full scan for local songs, or asks for storage
 * permission when that access is missing. The class reads and writes state holders passed in from
 * outside, so other UI can observe the same values. A tap with permission calls startFullScan with
 * three callbacks, which store progress, show the progress dialog and record the result. The row's
 * subtitle reads the count and last-scan label back, so a finished scan changes the row on the
 * next recomposition.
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalMusicScanner

/**
 * Keeps no state of its own; every holder belongs to the caller, and writes here are seen wherever
 * the caller reads them.
 */
internal class FullScanItem(
    private val context: Context,
    private val scope: CoroutineScope,
    private val scanProgress: MutableState<LocalMusicScanner.ScanProgress?>,
    private val showScanProgressDialog: MutableState<Boolean>,
    private val scanResultSummary: MutableState<String?>,
    private val cachedScanCount: MutableState<Int>,
    private val lastScanTimeText: MutableState<String>,
    private val showScanPermissionSheet: MutableState<Boolean>
) {
    /**
     * Being an operator extension on LazyItemScope, an instance can be called like a function
     * inside a lazy list item block.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(LightCard)
                .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
                .clickable(
                    onClick = remember(context, scope) {
                        {
                            // Copies the properties into locals so the callbacks below capture
                            // these holders directly.
                            val ctx = context
                            val s = scope
                            val progress = scanProgress
                            val showProgress = showScanProgressDialog
                            val summary = scanResultSummary
                            val counter = cachedScanCount
                            val lastTime = lastScanTimeText
                            val permSheet = showScanPermissionSheet
                            // Without storage access, ask for permission instead of scanning
                            if (LocalMusicScanner.hasManageStoragePermission(ctx)) {
                                // The callbacks go in this order: a progress update, showing the
                                // progress dialog, and completion with a total.
                                startFullScan(
                                    s,
                                    ctx,
                                    { progress.value = it },
                                    { showProgress.value = true },
                                    { total ->
                                        showProgress.value = false
                                        summary.value = "扫描完成，共找到 $total 首本地歌曲 🎵"
                                        // Any total above zero switches the subtitle below to its
                                        // "scanned" form.
                                        counter.value = total
                                        lastTime.value = "上次扫描 刚刚"
                                    }
                                )
                            } else {
                                // No scan starts on this path; only the permission sheet is shown.
                                permSheet.value = true
                            }
                        }
                    }
                )
                .padding(horizontal = 16.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the text column the width left over, which pushes the arrow icon to
            // the end of the row.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    "全盘扫描本地歌曲",
                    color = LightTextPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    fontFamily = FontFamily.Default
                )
                // With a count of 0 the subtitle lists the supported formats; with a count of 120
                // it reads "已扫描 120 首 · " followed by the time label.
                Text(
                    text = if (cachedScanCount.value > 0) "已扫描 ${cachedScanCount.value} 首 · ${lastScanTimeText.value}"
                    else "扫描 MP3/FLAC/WAV 等格式，自动过滤无效文件 · ${lastScanTimeText.value}",
                    color = LightTextSecondary,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Default
                )
            }
            // contentDescription is null, so accessibility services treat the arrow as decoration.
            Icon(
                painter = IconsEx.ArrowRight(),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = LightTextMuted
            )
        }
    }
}
