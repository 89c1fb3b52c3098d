/*
 * Shows the master download quota balance and, below it, a paged list of quota usage records
 * fetched through MasterQuotaManager. The page index and the manager's dataVersion key a
 * LaunchedEffect that loads one page of USAGE_PAGE_SIZE records. The list then renders whatever
 * MasterQuotaManager.usageRecords holds at that moment. Paging buttons change the index, and 下一页
 * is offered only after a full page.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterQuotaManager
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * Serves as the request limit, the offset step, and the record count that counts as a full page.
 */
private const val USAGE_PAGE_SIZE = 20

/** The master download quota balance and, signed in, the server's usage records a page at a time. */
@Composable
fun MasterQuotaUsageScreen(onBack: () -> Unit) {
    // Zero-based page index; the offset sent is page times the page size, so page 2 asks for
    // records 40 to 59.
    var page by remember { mutableIntStateOf(0) }
    val version = MasterQuotaManager.dataVersion
    // Each page (and each quota change) asks the server again; the manager replaces usageRecords with it
    LaunchedEffect(page, version) { MasterQuotaManager.loadUsageRecords(USAGE_PAGE_SIZE, page * USAGE_PAGE_SIZE, forceRefresh = true) }
    val records = MasterQuotaManager.usageRecords
    // Remembered so the formatter is built once; Date reads createdAt as epoch milliseconds.
    val dateFormat = remember { SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()) }

    Column(modifier = Modifier.fillMaxSize().background(LightBg).statusBarsPadding()) {
        PageTopBar("母带下载券", onBack)
        LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            item {
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(LightCard).padding(16.dp)) {
                    Text("当前余额", color = LightTextSecondary, fontSize = 13.sp)
                    // The lambda ignores version and calls getQuota on each recomposition of this
                    // item.
                    Text("${version.let { MasterQuotaManager.getQuota() }} 张", color = AccentGold, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
            }
            item {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // Shown one-based, so index 0 reads as 第 1 页.
                    Text("使用记录 · 第 ${page + 1} 页", color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium, modifier = Modifier.weight(1f))
                    if (page > 0) PageButton("上一页") { page-- }
                    // A full page means there may be more
                    if (records.size == USAGE_PAGE_SIZE) PageButton("下一页") { page++ }
                }
            }
            // The signed-out hint takes the place of the empty hint. Either way, any records the
            // manager still holds are listed below.
            if (!UserSession.isLoggedIn) item { Text("登录后可查看使用记录", color = LightTextMuted, fontSize = 13.sp) }
            else if (records.isEmpty()) item { Text("暂无使用记录", color = LightTextMuted, fontSize = 13.sp) }
            // Copied into a list for items. Keys are record ids, and Compose requires these to be
            // unique within the list.
            items(records.toList(), key = { it.id }) { r ->
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(LightCard).padding(12.dp)) {
                    Text("${r.songName} - ${r.singer}", color = LightTextPrimary, fontSize = 14.sp)
                    // For example, a deduction of 1 with 4 left reads as the type, then -1 张, then
                    // 剩余 4 张, then the formatted time.
                    Text("${r.masterType} · -${r.deductedCount} 张 · 剩余 ${r.remainingAfter} 张 · ${dateFormat.format(Date(r.createdAt))}",
                        color = LightTextSecondary, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * Small text button used for the previous-page and next-page actions.
 */
@Composable
private fun PageButton(label: String, onClick: () -> Unit) {
    Text(label, color = LightAccent, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp))
}
