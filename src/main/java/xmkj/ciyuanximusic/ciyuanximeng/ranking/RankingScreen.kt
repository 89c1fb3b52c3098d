/*
 * Shows a leaderboard whose state objects are remembered here and handed to helper classes that
 * fill them. The initial load runs while the user is logged in, and the header button refreshes
 * the board. Page-by-page loading starts when a near-end check turns true: snapshotFlow turns that
 * check into a flow, and GridLoadMoreCollector or ListLoadMoreCollector fetches the next page from
 * offset rankingList.size. The collectors skip while isLoading or isLoadingMore is set, and they
 * clear hasMore after a failed page. The body shows, in priority order, the login prompt, a
 * spinner, an empty or error message, or the list.
 */
package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Refresh
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamCard
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamPink
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamPurple
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamText
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamTextLight
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamWhite
import xmkj.ciyuanximusic.ciyuanximeng.util.DeviceType
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackTracker
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

/**
 * One page size shared by the initial load, the refresh and both load-more collectors.
 */
private const val PAGE_SIZE = 20

/**
 * 听歌排行榜: users ranked by listening time, a page at a time, with the user's own rank on top.
 * Phones get a list; wider screens a grid. Signed out, it offers login instead.
 */
@Composable
fun RankingScreen(onLogin: () -> Unit = {}) {
    val screen = rememberScreenInfo()
    // The first LaunchedEffect is keyed on this value, so the initial load starts when it turns
    // true and is cancelled if it changes mid-load.
    val loggedIn = UserSession.isLoggedIn
    val scope = rememberCoroutineScope()
    // All list state is remembered across recompositions and passed by reference, so the loaders
    // and collectors write into the same objects the UI reads.
    val rankingList = remember { mutableStateListOf<RankItem>() }
    val errorMsg = remember { mutableStateOf("") }
    val total = remember { mutableIntStateOf(0) }
    val generatedAt = remember { mutableStateOf("") }
    // Starts true so the first near-end signal may load; the collectors set it false after a
    // failed page.
    val hasMore = remember { mutableStateOf(true) }
    val myRanking = remember { mutableStateOf<MyRanking?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    // Drives the list's fade and slide-in from 0 to 1; at 0 the list is fully transparent.
    val enterProgress = remember { Animatable(0f) }
    val listState = rememberLazyListState()
    val gridState = rememberLazyGridState()
    // Every device type other than PHONE gets the grid; the second LaunchedEffect is keyed on this
    // value.
    val useGrid = screen.deviceType != DeviceType.PHONE

    LaunchedEffect(loggedIn) {
        if (!loggedIn) return@LaunchedEffect
        RankingInitialLoad(isLoading, PAGE_SIZE, rankingList, errorMsg, total, generatedAt, hasMore, myRanking)()
        // Animates over 520 ms once the load call has returned.
        enterProgress.animateTo(1f, tween(durationMillis = 520, easing = FastOutSlowInEasing))
    }
    // Changing useGrid cancels the old collection and starts a new one on the other layout's
    // scroll state. snapshotFlow emits only when the check's result changes, and collect waits for
    // each emit to finish, page load included, before taking the next value.
    LaunchedEffect(useGrid) {
        if (useGrid) {
            snapshotFlow { GridNearEndCheck(gridState, rankingList)() }.collect(
                GridLoadMoreCollector(rankingList, hasMore, isLoadingMore, isLoading, PAGE_SIZE, errorMsg, total, generatedAt, myRanking))
        } else {
            snapshotFlow { ListNearEndCheck(listState, rankingList)() }.collect(
                ListLoadMoreCollector(rankingList, hasMore, isLoadingMore, isLoading, PAGE_SIZE, errorMsg, total, generatedAt, myRanking))
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(DreamWhite)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = screen.horizontalPadding, end = 4.dp, top = 12.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("听歌排行榜", color = DreamText, fontSize = screen.titleFontSize, fontWeight = FontWeight.Bold)
                if (loggedIn && generatedAt.value.isNotEmpty()) {
                    // Shown only once a load has filled generatedAt.
                    Text("共 ${total.intValue} 人上榜 · 更新于 ${generatedAt.value}", color = DreamTextLight, fontSize = 11.sp)
                }
            }
            if (loggedIn) {
                // While refreshing, a spinner replaces the button, so a second refresh cannot be
                // started from it.
                if (isRefreshing.value) {
                    CircularProgressIndicator(modifier = Modifier.padding(12.dp).size(24.dp), color = DreamPink, strokeWidth = 2.dp)
                } else {
                    IconButton(onClick = {
                        scope.launch {
                            // Launched in rememberCoroutineScope, so it is cancelled if the screen
                            // leaves composition.
                            RankingRefreshEnterAnimation(enterProgress, isRefreshing, PAGE_SIZE, rankingList, errorMsg, total,
                                generatedAt, hasMore, myRanking)()
                        }
                    }) { Icon(Icons.Rounded.Refresh, contentDescription = "刷新", tint = DreamPink) }
                }
            }
        }

        when {
            // Checked first, so rankings still held in the remembered list are hidden once the
            // user is signed out.
            !loggedIn -> CenterColumn {
                Text("未登录", color = DreamText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text("登录后即可查看听歌排行", color = DreamTextLight, fontSize = 12.sp)
                Spacer(Modifier.height(16.dp))
                Button(
                    onClick = onLogin,
                    shape = RoundedCornerShape(22.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = DreamPink)
                ) { Text("去登录", color = DreamWhite) }
            }
            // The spinner shows only for an empty list; loading with items already present keeps
            // the list on screen.
            rankingList.isEmpty() && isLoading.value -> CenterColumn {
                CircularProgressIndicator(modifier = Modifier.size(28.dp), color = DreamPink, strokeWidth = 2.dp)
                Spacer(Modifier.height(10.dp))
                Text("加载中…", color = DreamTextLight, fontSize = 12.sp)
            }
            rankingList.isEmpty() -> CenterColumn {
                Text("♪", color = DreamTextLight, fontSize = 40.sp)
                Spacer(Modifier.height(8.dp))
                // An error message takes the place of the default empty text.
                Text(errorMsg.value.ifEmpty { "暂无排行数据" }, color = DreamTextLight, fontSize = 13.sp)
            }
            else -> Column(modifier = Modifier.fillMaxSize().graphicsLayer {
                alpha = enterProgress.value
                translationY = (1f - enterProgress.value) * 48.dp.toPx()
            }) {
                // Placed above the lazy list, so the user's own card stays fixed while the
                // rankings scroll.
                myRanking.value?.let { MyRankingCard(it, Modifier.padding(horizontal = screen.horizontalPadding, vertical = 6.dp)) }
                val padding = PaddingValues(horizontal = screen.horizontalPadding, vertical = 8.dp)
                // One footer lambda serves both layouts.
                val footer = @Composable { ListFooter(isLoadingMore.value, hasMore.value, errorMsg.value) }
                if (useGrid) {
                    // As many columns as fit at 300 dp or more: on a 700 dp width with 8 dp
                    // spacing, (700+8)/(300+8) gives 2 columns.
                    LazyVerticalGrid(
                        columns = GridCells.Adaptive(minSize = 300.dp),
                        state = gridState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = padding,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(rankingList.size) { RankRow(rankingList[it]) }
                        // Spans the full row so the footer sits centred below all the columns.
                        item(span = { GridItemSpan(maxLineSpan) }) { footer() }
                    }
                } else {
                    LazyColumn(
                        state = listState,
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = padding,
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        items(rankingList.size) { RankRow(rankingList[it]) }
                        item { footer() }
                    }
                }
            }
        }
    }
}

@Composable
private fun CenterColumn(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) { content() }
}

@Composable
private fun Avatar(url: String, nickname: String, size: Int) {
    Box(
        modifier = Modifier.size(size.dp).clip(CircleShape).background(Brush.linearGradient(listOf(DreamPink, DreamPurple))),
        contentAlignment = Alignment.Center
    ) {
        // An empty avatarUrl shows the nickname's first letter instead of an image request.
        if (url.isNotEmpty()) {
            AsyncImage(model = url, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // Without an avatar URL, the nickname's first character is drawn at size/2.6 sp, so a
            // 44 dp avatar gets about 16.9 sp; an empty nickname shows "?".
            Text(nickname.take(1).ifEmpty { "?" }, color = DreamWhite, fontSize = (size / 2.6).sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun MyRankingCard(me: MyRanking, modifier: Modifier) {
    Row(
        modifier = modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp))
            .background(Brush.linearGradient(listOf(DreamPink.copy(alpha = 0.18f), DreamPurple.copy(alpha = 0.18f))))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Avatar(me.avatarUrl, me.nickname, 44)
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text("我的排名", color = DreamTextLight, fontSize = 11.sp)
            // onList false shows the not-ranked label instead of a number.
            Text(if (me.onList) "第 ${me.rank} 名" else "未上榜", color = DreamText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("听歌 ${PlaybackTracker.formatTotalListenDuration(me.listenDuration)}", color = DreamText, fontSize = 12.sp)
            Text("${me.uniqueSongsCount} 首", color = DreamTextLight, fontSize = 11.sp)
        }
    }
}

@Composable
private fun RankRow(item: RankItem) {
    // Gold, silver and bronze for the first three places.
    val medal = when (item.rank) {
        1 -> Color(0xFFFFB300)
        2 -> Color(0xFF9EA7B8)
        3 -> Color(0xFFD08A5A)
        else -> DreamTextLight
    }
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .background(if (item.isMe) DreamPink.copy(alpha = 0.12f) else DreamCard)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 36 dp width keeps avatars and names aligned across rows whatever the number of
        // digits; the top three ranks get larger type.
        Text("${item.rank}", color = medal, fontSize = if (item.rank <= 3) 18.sp else 14.sp,
            fontWeight = FontWeight.Bold, modifier = Modifier.width(36.dp))
        Avatar(item.avatarUrl, item.nickname, 40)
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f, fill = false) lets a long nickname shrink and end in an ellipsis
                // while leaving room for the badge, without stretching a short one.
                Text(item.nickname.ifEmpty { "用户" }, color = DreamText, fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                if (item.isMe) {
                    Spacer(Modifier.width(6.dp))
                    Text("我", color = DreamWhite, fontSize = 10.sp,
                        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(DreamPink).padding(horizontal = 5.dp, vertical = 1.dp))
                }
            }
            Spacer(Modifier.height(2.dp))
            Text("听歌 ${PlaybackTracker.formatTotalListenDuration(item.listenDuration)}", color = DreamTextLight, fontSize = 12.sp)
        }
        Text("${item.uniqueSongsCount} 首", color = DreamTextLight, fontSize = 12.sp)
    }
}

@Composable
private fun ListFooter(loadingMore: Boolean, hasMore: Boolean, error: String) {
    Box(modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
        // Loading takes priority over an error, and an error over the end marker. With more pages
        // left and nothing loading, the box stays empty but keeps its 12 dp padding.
        when {
            loadingMore -> CircularProgressIndicator(modifier = Modifier.size(20.dp), color = DreamPink, strokeWidth = 2.dp)
            error.isNotEmpty() -> Text(error, color = DreamTextLight, fontSize = 12.sp)
            !hasMore -> Text("— 已经到底啦 —", color = DreamTextLight, fontSize = 12.sp)
        }
    }
}
