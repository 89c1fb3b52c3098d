/*
 * Builds the home tab from three remembered lists, each filled by an effect. Hot search words and
 * recent plays load once when the screen first enters composition. The playlists reload whenever
 * sessionVersion changes. The screen never navigates by itself: every tap goes out through one of
 * the callback parameters, which all default to no-ops. The room lobby at the bottom receives the
 * same sessionVersion as its key and fills whatever height the header rows leave.
 */
package xmkj.ciyuanximusic.ciyuanximeng.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.mypage.loadUnifiedPlaylists
import xmkj.ciyuanximusic.ciyuanximeng.search.UnifiedPlaylistItem
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamCard
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamPink
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamPurple
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamText
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamTextLight
import xmkj.ciyuanximusic.ciyuanximeng.together.DreamWhite
import xmkj.ciyuanximusic.ciyuanximeng.together.TogetherRoomScreen
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.RecentPlayManager

// 首页：搜索入口 + 扫一扫、热搜词、最近播放与歌单，下方是一起听房间大厅
@Composable
fun HomeScreen(
    onSearch: () -> Unit = {},
    onKeywordSearch: (String) -> Unit = {},
    onQrScan: () -> Unit = {},
    onPlaylistDetail: (String, Boolean, String?) -> Unit = { _, _, _ -> },
    onLogin: () -> Unit = {},
    onRecentPlay: () -> Unit = {},
    onEnterRoom: (String) -> Unit = {},
    sessionVersion: Int = 0
) {
    val context = LocalContext.current
    // All three lists start empty. The rows render with no chips, only the recent card's
    // placeholder, until their loads finish.
    val hotWords = remember { mutableStateOf(emptyList<String>()) }
    val recent = remember { mutableStateOf(emptyList<RecentPlayManager.RecentSong>()) }
    val playlists = remember { mutableStateOf(emptyList<UnifiedPlaylistItem>()) }

    // Keyed on Unit, so this runs once each time HomeScreen enters composition. The recent list is
    // read only after getHotSearch has returned.
    LaunchedEffect(Unit) {
        hotWords.value = MusicSourceService.getHotSearch()
        // Only the recent-play read is moved to the IO dispatcher; getHotSearch is called directly
        // in the effect's coroutine.
        recent.value = withContext(Dispatchers.IO) { RecentPlayManager.getAll(context) }
    }
    // The cloud playlists follow the session, as on the Me tab
    LaunchedEffect(sessionVersion) {
        // A change of sessionVersion cancels a load still running for the old key before this one
        // starts, so an older session's result cannot land after a newer one.
        playlists.value = loadUnifiedPlaylists()
    }

    Column(modifier = Modifier.fillMaxSize().background(DreamWhite).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the search pill all the width left after the spacer and the 26 dp
            // scan icon.
            Row(
                modifier = Modifier.weight(1f).height(40.dp).clip(RoundedCornerShape(20.dp)).background(DreamCard)
                    .clickable(onClick = onSearch).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("🔍", fontSize = 14.sp)
                Spacer(Modifier.width(8.dp))
                Text("搜索歌曲…", color = DreamTextLight, fontSize = 14.sp)
            }
            Spacer(Modifier.width(10.dp))
            Icon(Icons.Filled.QrCodeScanner, contentDescription = "扫一扫", tint = DreamPurple,
                modifier = Modifier.size(26.dp).clickable(onClick = onQrScan))
        }
        // 热搜词：点一下直接带着它去搜索
        LazyRow(contentPadding = PaddingValues(horizontal = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // No key is given, so chips are tracked by position, and a word that appears twice
            // simply shows two chips.
            items(hotWords.value) { word ->
                Text(word, color = DreamText, fontSize = 12.sp,
                    modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(DreamPink.copy(alpha = 0.12f))
                        .clickable { onKeywordSearch(word) }.padding(horizontal = 12.dp, vertical = 6.dp))
            }
        }
        LazyRow(contentPadding = PaddingValues(14.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The recent card is always the first item and shows only the first entry of the list
            // as name and artist. With an empty list it shows the placeholder text, and it still
            // opens the recent-play screen.
            item { HomeCard("最近播放", recent.value.firstOrNull()?.let { "${it.name} - ${it.artist}" } ?: "暂无播放记录", onRecentPlay) }
            // Keys must be unique within the row, so every playlist id has to differ. Cloud
            // playlists pass their cloudId as text and local ones their id, and the Boolean tells
            // the detail screen which kind it got. For example, a cloud list with cloudId 42 opens
            // as ("42", true, name).
            items(playlists.value, key = { it.id }) { p ->
                HomeCard(p.name, "${p.songCount}首") { onPlaylistDetail(if (p.isCloud) p.cloudId.toString() else p.id, p.isCloud, p.name) }
            }
        }
        Text("一起听", color = DreamText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 14.dp))
        // weight(1f) hands the lobby all the height remaining below the fixed header rows and the
        // section title.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // The lobby gets the same counter that reloads the playlists above, so both are driven
            // by one session signal.
            TogetherRoomScreen(onLoginClick = onLogin, onEnterRoom = onEnterRoom, sessionKey = sessionVersion)
        }
    }
}

/**
 * Each card has a fixed width of 130 dp. Title and subtitle are clipped to one line each with an
 * ellipsis, so long playlist names never grow the row's height.
 */
@Composable
private fun HomeCard(title: String, subtitle: String, onClick: () -> Unit) {
    Column(modifier = Modifier.width(130.dp).clip(RoundedCornerShape(14.dp)).background(DreamCard).clickable(onClick = onClick).padding(12.dp)) {
        Text(title, color = DreamText, fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(4.dp))
        Text(subtitle, color = DreamTextLight, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
