/*
 * Shows the crash logs in a list with a stats header, and lets one card at a time open to show its
 * full log. On first composition a LaunchedEffect hands the state list and the loading flag to
 * loadCrashLogs; until loading turns false a hint is shown, and after that either an empty-list
 * hint or the list. The top-bar action closes any open card and calls reloadCrashLogs on the
 * screen's coroutine scope. expandedIndex is shared with CrashLogItemContent and holds the open
 * card's list index, or -1 when none is open.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatTopBar

/**
 * Internal so other screens in this package can use the same colors; in CrashLogCard, CrashRed
 * colors the exception type and the 删除 action.
 */
internal val CrashOrange = Color(0xFFFF9F43)
internal val CrashRed = Color(0xFFE74C3C)

/** The value after [label] on the first line that starts with it ("异常类型: x" gives "x"), or "". */
internal fun parseField(content: String, label: String): String =
    content.lineSequence().firstOrNull { it.startsWith(label) }?.substringAfter(label)?.trim() ?: ""

/** 崩溃记录：CrashHandler 留下、尚未上报的崩溃日志，最新的在前。 */
@Composable
fun CrashLogScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A snapshot list, so anything the loaders add or remove recomposes the screen; remember keeps
    // it across recompositions but not past leaving the screen.
    val crashLogs = remember { mutableStateListOf<CrashLogEntry>() }
    // Starts true, so the first frame shows 加载中 and not 暂无崩溃记录 before any log has been read.
    val loading = remember { mutableStateOf(true) }
    // Only one index is stored, so opening a card closes whichever card was open before it.
    val expandedIndex = remember { mutableStateOf(-1) }
    // The Unit key makes the load run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadCrashLogs(context, crashLogs, loading) }
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(LightBg)) {
        ChatTopBar("崩溃日志", onBack) {
            Text("立即上报", color = LightAccent, fontSize = 14.sp, modifier = Modifier.clickable {
                scope.launch {
                    // Cleared before the reload because the list may change; a kept index would
                    // then open whatever entry lands at that position.
                    expandedIndex.value = -1
                    // Only the list is passed here, not loading, so the 加载中 hint does not return
                    // during this refresh.
                    reloadCrashLogs(context, crashLogs)
                }
            }.padding(8.dp))
        }
        when {
            // Loading is checked first, so a list that is still empty while loading shows 加载中 and
            // not the empty hint.
            loading.value -> Hint("加载中...")
            crashLogs.isEmpty() -> Hint("暂无崩溃记录")
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The stats header is the first lazy item, so entry rows sit one position below
                // it; the index given to each row is still its 0-based list index.
                item { CrashStats(crashLogs) }
                // Rows have no key and are tracked by position, which is why expandedIndex is
                // reset whenever the list is reloaded.
                items(crashLogs.size) { index -> CrashLogItemContent(crashLogs, expandedIndex, index) }
            }
        }
    }
}

@Composable
private fun Hint(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text(text, color = LightTextMuted, fontSize = 14.sp) }
}

@Composable
internal fun StatChip(text: String, color: Color) {
    // The fill is the text color at 12% alpha, so each chip's background and text share one hue.
    Text(text, color = color, fontSize = 12.sp, fontWeight = FontWeight.Medium,
        modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(color.copy(alpha = 0.12f)).padding(horizontal = 10.dp, vertical = 4.dp))
}

/** One crash: type, message and time; expanded, the device and the whole log, and 删除. */
@Composable
internal fun CrashLogCard(entry: CrashLogEntry, isExpanded: Boolean, onToggleExpanded: () -> Unit, onDelete: () -> Unit) {
    // A tap anywhere on the card runs onToggleExpanded; the caller decides what expanding means.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)).clickable(onClick = onToggleExpanded).padding(16.dp)
    ) {
        // An empty exceptionType is shown as 未知异常, so the red heading line is never blank.
        Text(entry.exceptionType.ifEmpty { "未知异常" }, color = CrashRed, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Text(entry.exceptionMessage, color = LightTextPrimary, fontSize = 13.sp)
        Text("${entry.crashTime} · ${entry.threadName}", color = LightTextMuted, fontSize = 11.sp)
        if (isExpanded) {
            Text("${entry.deviceBrand} ${entry.deviceModel} · ${entry.osVersion} · ${entry.appVersion}", color = LightTextSecondary, fontSize = 11.sp)
            // Monospace keeps the frames of the stack trace lined up in columns.
            Text(entry.stackTrace, color = LightTextSecondary, fontSize = 10.sp, fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(vertical = 8.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                // This inner clickable takes the tap, so pressing 删除 runs onDelete without also
                // toggling the card.
                Text("删除", color = CrashRed, fontSize = 13.sp, modifier = Modifier.clickable(onClick = onDelete).padding(8.dp))
            }
        }
    }
}
