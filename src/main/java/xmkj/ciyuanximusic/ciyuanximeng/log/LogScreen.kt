/*
 * Shows the API log kept by ApiLogger as a filterable list. A snapshot is taken once, newest entry
 * at the top of the list, and only 刷新 or 清空 replace it, so calls logged while the screen is open
 * stay hidden until a refresh. Three chip rows, one per enum, set remembered filters. Every
 * recomposition recomputes the shown list by requiring the source, platform and type tests to pass
 * together. The two match functions hold the lookup rules for entries whose type and platform are
 * free text.
 */
package xmkj.ciyuanximusic.ciyuanximeng.log

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.chat.ChatTopBar
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightAccent
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightBg
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightCard
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightTextMuted
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightTextPrimary
import xmkj.ciyuanximusic.ciyuanximeng.chat.LightTextSecondary
import xmkj.ciyuanximusic.ciyuanximeng.util.ApiLogger

/**
 * The callers log free-form types ("播放链接", "搜索(KW)", "酷我歌词") and mostly no platform, so a
 * type tag matches by its keyword, 播放URL takes any 播放 or 链接 call, and 其他 takes what no other
 * type takes; a platform matches the platform field or, when that is empty, the type text (by its
 * name or its code, as in "搜索(WY)").
 */
internal fun typeMatches(entry: ApiLogger.LogEntry, filter: TypeFilter): Boolean {
    // Declared locally so that OTHER can call it again for each concrete filter. An entry can
    // satisfy several concrete filters at once. For example, a type of 播放链接 passes PLAY_URL, so
    // OTHER rejects it.
    fun isOf(f: TypeFilter): Boolean = when (f) {
        TypeFilter.ALL -> true
        TypeFilter.PLAY_URL -> listOf("播放", "链接", "URL").any { it in entry.type }
        // The recursion stops after one level: OTHER calls isOf only for filters other than ALL
        // and OTHER, and none of those branches call isOf again.
        TypeFilter.OTHER -> TypeFilter.values().none { it != TypeFilter.ALL && it != TypeFilter.OTHER && isOf(it) }
        else -> f.tag in entry.type
    }
    return isOf(filter)
}

/**
 * ifEmpty substitutes the type text only when the platform is empty, so an entry with a platform
 * set is never matched through its type. For example, platform "" with type "搜索(WY)" passes a
 * filter named WY through the "(WY)" test.
 */
internal fun platformMatches(entry: ApiLogger.LogEntry, filter: PlatformFilter): Boolean =
    filter == PlatformFilter.ALL || entry.platform.ifEmpty { entry.type }.let { filter.tag in it || "(${filter.name})" in it }

/** 应用日志：本次运行的音源调用，可按前台/后台、平台和类型筛选，可清空。 */
@Composable
fun LogScreen(onBack: () -> Unit) {
    // A one-time snapshot of the log, with its order reversed; entries logged after this point
    // appear only after 刷新.
    val logs = remember { mutableStateOf(ApiLogger.getLogs().reversed()) }
    val source = remember { mutableStateOf(LogFilter.ALL) }
    val platform = remember { mutableStateOf(PlatformFilter.ALL) }
    val type = remember { mutableStateOf(TypeFilter.ALL) }
    BackHandler { onBack() }
    // Recomputed on every recomposition, so picking any chip re-filters the snapshot without
    // calling ApiLogger. The source test compares the entry's source text with the filter's label.
    val shown = logs.value.filter {
        (source.value == LogFilter.ALL || it.source == source.value.label) && platformMatches(it, platform.value) && typeMatches(it, type.value)
    }
    Column(Modifier.fillMaxSize().background(LightBg)) {
        ChatTopBar("应用日志", onBack) {
            Text("刷新", color = LightAccent, fontSize = 14.sp, modifier = Modifier.clickable { logs.value = ApiLogger.getLogs().reversed() }.padding(8.dp))
            // Empties the logger's store and the local snapshot together, so the empty list shows
            // without a refresh.
            Text("清空", color = LightAccent, fontSize = 14.sp, modifier = Modifier.clickable { ApiLogger.clear(); logs.value = emptyList() }.padding(8.dp))
        }
        FilterRow(LogFilter.values().toList(), source.value, { it.label }) { source.value = it }
        FilterRow(PlatformFilter.values().toList(), platform.value, { it.label }) { platform.value = it }
        FilterRow(TypeFilter.values().toList(), type.value, { it.label }) { type.value = it }
        // The count is of the filtered entries, not of the whole snapshot.
        Text("共 ${shown.size} 条", color = LightTextMuted, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        LazyColumn(contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Items are keyed by entry id, so ids must be unique within the snapshot.
            items(shown, key = { it.id }) { e ->
                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(LightCard).padding(12.dp)) {
                    Row {
                        Text(e.type, color = LightTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                        Text(if (e.success) "成功" else "失败", color = if (e.success) Color(0xFF2ECC71) else Color(0xFFE74C3C), fontSize = 12.sp)
                    }
                    // The platform part is appended only when it is non-empty, so entries without
                    // a platform end with the source and no trailing separator.
                    Text("${e.time} · ${e.source}${if (e.platform.isNotEmpty()) " · ${e.platform}" else ""}", color = LightTextMuted, fontSize = 11.sp)
                    Text(e.url, color = LightTextSecondary, fontSize = 11.sp, maxLines = 2)
                    Text(e.result, color = LightTextSecondary, fontSize = 11.sp, maxLines = 3)
                }
            }
        }
    }
}

/**
 * Generic over any list of values. The chip equal to selected by == is highlighted, and the row
 * scrolls sideways when the chips are wider than the screen.
 */
@Composable
private fun <T> FilterRow(values: List<T>, selected: T, label: (T) -> String, onSelect: (T) -> Unit) {
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        values.forEach { v ->
            Text(label(v), fontSize = 12.sp, color = if (v == selected) Color.White else LightTextSecondary,
                modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(if (v == selected) LightAccent else LightCard)
                    .clickable { onSelect(v) }.padding(horizontal = 12.dp, vertical = 5.dp))
        }
    }
}
