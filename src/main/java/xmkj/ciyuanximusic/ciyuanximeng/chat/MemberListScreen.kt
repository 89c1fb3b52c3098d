/*
 * Shows every channel member in a grid whose cells are a sixth of the width, after one load keyed
 * on the user id. Member indices are grouped into rows with IndexDividedBySix, and each row is one
 * LazyColumn item, so only visible rows are composed. A spinner shows until the first load ends.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** 频道全部成员，六人一行。 */
@Composable
fun MemberListScreen(onBack: () -> Unit, sessionVersion: Int = 0) {
    val myCid = remember(sessionVersion) { UserSession.ciyuanxiId }
    val members = remember { mutableStateListOf<ChatApi.Member>() }
    // Starts true and is set false once; a later reload for a new myCid does not bring the spinner
    // back.
    val loading = remember { mutableStateOf(true) }
    LaunchedEffect(myCid) {
        // Only a success replaces the list; on failure a notice shows and the grid keeps what the
        // list held, empty at first.
        ChatApi.getMembers(myCid).onSuccess { members.clear(); members += it }
            .onFailure { DynamicIslandHost.show("加载失败：${it.message}") }
        loading.value = false
    }
    BackHandler { onBack() }

    Column(Modifier.fillMaxSize().background(LightBg)) {
        ChatTopBar("频道成员（${members.size}）", onBack)
        if (loading.value) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(32.dp), color = LightAccent, strokeWidth = 2.5.dp)
            }
        } else {
            BoxWithConstraints(Modifier.fillMaxSize()) {
                // Width minus the 8 dp content padding on each side, split six ways. Example: 360
                // dp gives 344 / 6 ≈ 57.3 dp.
                val itemWidth = (maxWidth - 16.dp) / 6
                // groupBy keeps keys in first-seen order, so rows follow member order; each row is
                // a list of indices into members.
                val rows = members.indices.groupBy(IndexDividedBySix).values.toList()
                LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(8.dp)) {
                    items(rows) { row ->
                        Row { row.forEach { MemberGridAvatar(members[it], members[it].ciyuanxiId == myCid, itemWidth) } }
                    }
                }
            }
        }
    }
}
