/*
 * Shows one playlist's songs, loaded once per playlistId from PlaylistApi for cloud playlists or
 * from a local loader otherwise, and lets the user play them all, remove a song, or toggle a song
 * in the user's favourites playlist. All screen state lives in remembered MutableStates. For cloud
 * playlists, songs and cloudSongIds are parallel lists with the same indexes, so a removal has to
 * update both together. After the songs are in, the favourites playlist is synced if the user is
 * logged in, and only then can the heart toggles appear. PlaylistTopBar is the header used by both
 * playlist pages.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** 歌单详情：本地或云端歌单的歌曲，播放全部、移除歌曲、收藏到「我喜欢」 */
@Composable
fun PlaylistDetailScreen(
    playlistId: String,
    isCloud: Boolean,
    playlistName: String?,
    onBack: () -> Unit,
    onPlaylistSettings: (String, Boolean, String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Songs in display order; for a cloud playlist, songs[i] belongs to the server row
    // cloudSongIds[i].
    val songs = remember { mutableStateOf(emptyList<MusicSourceService.Song>()) }
    // The server's row id of each song, in the order of songs (cloud playlists only)
    val cloudSongIds = remember { mutableStateOf(emptyList<Long>()) }
    // Kept apart from songs.size: it is set once after loading and afterwards changed only through
    // RemoveSongAction.
    val songCount = remember { mutableStateOf(0) }
    val displayName = remember { mutableStateOf(playlistName ?: "") }
    val description = remember { mutableStateOf("") }
    val cover = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(true) }
    val playAllLoading = remember { mutableStateOf(false) }
    // Filled by syncFavoritePlaylist; while it is not above 0, no heart toggle is drawn (see the
    // row below).
    val favoritePlaylistId = remember { mutableStateOf(0L) }
    val favoriteHashes = remember { mutableStateOf(emptySet<String>()) }
    // The toggles show once the favourite hashes are in, so a tap is not overwritten by the sync
    val favoritesLoaded = remember { mutableStateOf(false) }
    val cid = UserSession.ciyuanxiId

    BackHandler(onBack = onBack)

    // Runs again only when playlistId changes. A cloud id that is not numeric is sent as 0. A
    // failed fetch shows a toast but still falls through, so loading ends with an empty list and
    // the "no songs" text.
    LaunchedEffect(playlistId) {
        if (isCloud) {
            PlaylistApi.getPlaylistDetail(cid, playlistId.toLongOrNull() ?: 0L).onSuccess { d ->
                displayName.value = d.playlist.name
                description.value = d.playlist.description
                cover.value = d.playlist.coverUrl
                songs.value = playlistDetailSongs(d)
                cloudSongIds.value = d.songs.map { it.id }
            }.onFailure { Toast.makeText(context, "加载失败：${it.message}", Toast.LENGTH_SHORT).show() }
        } else {
            // If the local playlist is not found, every field keeps its default and the list stays
            // empty.
            loadLocalPlaylist(playlistId)?.let { p ->
                displayName.value = p.name
                description.value = p.description
                cover.value = p.coverLocalPath
                songs.value = localPlaylistSongs(p)
            }
        }
        songCount.value = songs.value.size
        loading.value = false
        // The sync comes after loading is cleared, so songs show first. favoritesLoaded is set
        // even when logged out, but the hearts also need a positive favoritePlaylistId.
        if (UserSession.isLoggedIn) syncFavoritePlaylist(cid, favoritePlaylistId, favoriteHashes)
        favoritesLoaded.value = true
    }

    // Works by position, so getOrNull stops quietly if the list has shrunk since the tap. Cloud
    // removal looks up the server row id at the same index; on failure it shows a toast and leaves
    // the list as it is. Local removal goes by song hash.
    fun removeSong(index: Int) = scope.launch {
        val song = songs.value.getOrNull(index) ?: return@launch
        if (isCloud) {
            val songId = cloudSongIds.value.getOrNull(index) ?: return@launch
            val result = PlaylistApi.removeSongFromPlaylist(cid, playlistId.toLong(), songId)
            if (result.isFailure) {
                Toast.makeText(context, "移除失败：${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
                return@launch
            }
        } else {
            LocalPlaylistManager.removeSongFromPlaylist(playlistId, song.hash)
        }
        // The shown state changes only after the remote or local removal has returned.
        // RemoveSongAction is given both parallel lists and the count, so they stay in step.
        RemoveSongAction(songs, index, cloudSongIds, songCount)()
        DynamicIslandHost.show("已移除：${song.name}")
    }

    // fav is true when the song is about to be added. Adding sends the whole song. Removing needs
    // the server row id, so the favourites playlist is fetched fresh with useCache = false and the
    // row is found by songHash. If no row matches, the result counts as success: a heart that is
    // filled but has no server row simply turns empty.
    fun toggleFavorite(song: MusicSourceService.Song) = scope.launch {
        val fav = song.hash !in favoriteHashes.value
        val favPid = favoritePlaylistId.value
        val result = if (fav) PlaylistApi.addSongToPlaylist(cid, favPid, song) else {
            val songId = PlaylistApi.getPlaylistDetail(cid, favPid, useCache = false).getOrNull()
                ?.songs?.firstOrNull { it.songHash == song.hash }?.id
            if (songId == null) Result.success(Unit) else PlaylistApi.removeSongFromPlaylist(cid, favPid, songId)
        }
        if (result.isSuccess) {
            // favoriteHashes changes only after the server call succeeds, so a failed request
            // leaves the heart as it was.
            FavoriteToggle(favoriteHashes)(song.hash, fav)
            DynamicIslandHost.show(if (fav) "已添加到我喜欢" else "已取消喜欢")
        } else {
            Toast.makeText(context, "操作失败：${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(LightBg).statusBarsPadding()) {
        PlaylistTopBar("歌单详情", onBack) {
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).background(LightCard)
                    .clickable { onPlaylistSettings(playlistId, isCloud, displayName.value) },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Filled.Settings, "歌单设置", modifier = Modifier.size(20.dp), tint = LightTextSecondary) }
        }

        // Items, in order: the header with cover and counts, the play-all button, then either a
        // spinner or the empty text, then one row per song.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            item {
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(96.dp).clip(RoundedCornerShape(16.dp)).background(LightAccent.copy(alpha = 0.15f)),
                        contentAlignment = Alignment.Center
                    ) {
                        if (cover.value.isNotEmpty()) {
                            AsyncImage(model = cover.value, contentDescription = "歌单封面", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            Icon(IconsEx.MusicNote(), null, modifier = Modifier.size(36.dp), tint = LightAccent)
                        }
                    }
                    Spacer(Modifier.width(14.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(displayName.value, color = LightTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 2)
                        if (description.value.isNotEmpty()) Text(description.value, color = LightTextSecondary, fontSize = 12.sp, maxLines = 3)
                        Text("${if (isCloud) "云端" else "本地"}歌单 · 共 ${songCount.value} 首", color = LightTextMuted, fontSize = 11.sp)
                    }
                }
            }
            item {
                Row(
                    modifier = Modifier.clip(RoundedCornerShape(20.dp)).background(LightAccent)
                        .clickable(enabled = !playAllLoading.value && songs.value.isNotEmpty()) {
                            // The flag is set before the coroutine starts, and the clickable above
                            // is disabled while it is set, so a second tap cannot start another
                            // play-all. playAllFromList is given the flag.
                            playAllLoading.value = true
                            scope.launch { playAllFromList(songs, displayName, playAllLoading) }
                        }
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (playAllLoading.value) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    else Icon(IconsEx.PlayArrow(), null, modifier = Modifier.size(18.dp), tint = Color.White)
                    Spacer(Modifier.width(6.dp))
                    Text("播放全部", color = Color.White, fontSize = 14.sp)
                }
            }
            if (loading.value) {
                item { CircularProgressIndicator(modifier = Modifier.padding(24.dp).size(28.dp), color = LightAccent, strokeWidth = 2.dp) }
            } else if (songs.value.isEmpty()) {
                item { Text("歌单里还没有歌曲", color = LightTextMuted, fontSize = 13.sp, modifier = Modifier.padding(24.dp)) }
            }
            val list = songs.value
            // The keys come from index plus hash. For example, the same hash "h" at positions 0
            // and 2 gives "0:h" and "2:h", so duplicate songs still get unique keys. After a
            // removal, each row behind it gets a new key.
            items(list.size, key = IndexedItemKey({ i, s -> "$i:${(s as MusicSourceService.Song).hash}" }, list), contentType = IndexedItemType(list)) { index ->
                val song = list[index]
                Row(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(LightCard)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Shows the position counted from 1.
                    Text("${index + 1}", color = LightTextMuted, fontSize = 13.sp, modifier = Modifier.width(28.dp))
                    Column(modifier = Modifier.weight(1f)) {
                        Text(song.name, color = LightTextPrimary, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${song.artist} · ${song.source}", color = LightTextSecondary, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Hidden until the favourites sync has finished and a favourites playlist id
                    // above 0 is known.
                    if (favoritesLoaded.value && favoritePlaylistId.value > 0L) {
                        val fav = song.hash in favoriteHashes.value
                        Icon(
                            if (fav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (fav) "取消喜欢" else "喜欢",
                            tint = if (fav) LightAccent else LightTextMuted,
                            modifier = Modifier.size(36.dp).clip(CircleShape).clickable { toggleFavorite(song) }.padding(8.dp)
                        )
                    }
                    // The index captured here is from the current composition; removeSong checks
                    // it again against the live list.
                    Icon(
                        Icons.Filled.Delete, "移除", tint = LightTextMuted,
                        modifier = Modifier.size(36.dp).clip(CircleShape).clickable { removeSong(index) }.padding(8.dp)
                    )
                }
            }
        }
    }
}

/** The playlist pages' top bar: a round back button, the title, then [actions]. */
@Composable
internal fun PlaylistTopBar(title: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(38.dp).clip(CircleShape).background(LightCard).clickable(onClick = onBack),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(20.dp), tint = LightTextPrimary) }
            Spacer(Modifier.width(8.dp))
        Text(title, modifier = Modifier.weight(1f), color = LightTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // actions come after the title, which takes weight 1f, so they sit at the right edge.
        actions()
    }
}
