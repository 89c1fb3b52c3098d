/*
 * Lets the user paste a playlist share link, parse it into a preview, and import its songs either
 * as a new local or cloud playlist or into a given target playlist. One ImportState value drives
 * the whole screen. parse() moves it to Parsing and then to Parsed or Error, and import() moves it
 * through Importing to Success or Error. The list below picks its items from whatever state is
 * current. Progress callbacks from ExternalPlaylistImporter update both that state and
 * lastMessage, and the id of the receiving playlist is kept in importedId for the final 查看歌单
 * button.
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
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.util.ExternalPlaylistImporter
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** 导入外部歌单：粘贴链接解析预览，导入为新歌单或导入到目标歌单，带进度 */
@Composable
fun ExternalPlaylistImportScreen(
    onBack: () -> Unit,
    onPlaylistDetail: (String, Boolean, String?) -> Unit,
    targetPlaylistId: String? = null,
    targetIsCloud: Boolean = true,
    targetPlaylistName: String? = null
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val link = remember { mutableStateOf("") }
    val state = remember { mutableStateOf<ImportState>(ImportState.Idle) }
    // Holds the importer's latest progress message; it outlives the Importing state, so the
    // success view can still show it.
    val lastMessage = remember { mutableStateOf("") }
    // Id of the playlist that received the songs, kept as a string whatever the branch; it stays
    // empty until an import succeeds.
    val importedId = remember { mutableStateOf("") }

    BackHandler(onBack = onBack)

    // The state switches to Parsing before the coroutine starts, so the parse button disables at
    // once. The link is trimmed, and a failure with no message falls back to 解析失败.
    fun parse() {
        state.value = ImportState.Parsing
        scope.launch {
            val result = ExternalPlaylistImporter.parse(link.value.trim())
            state.value = result.fold({ ImportState.Parsed(it) }, { ImportState.Error(it.message ?: "解析失败") })
        }
    }

    fun import(playlist: ExternalPlaylistImporter.ImportedPlaylist, isCloud: Boolean) {
        val cid = UserSession.ciyuanxiId
        // Only cloud imports need a session; a local import goes ahead when signed out.
        if (isCloud && !UserSession.isLoggedIn) {
            Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
            return
        }
        // Every progress report both records its message and replaces the state, so the progress
        // bar and the text follow each callback.
        val onProgress: (ExternalPlaylistImporter.ImportProgress) -> Unit = {
            lastMessage.value = it.message
            state.value = ImportState.Importing(it, isCloud)
        }
        // This runs synchronously before the coroutine starts, so the screen leaves Parsed at once
        // and its import buttons disappear before a second click can land. For example, a 30-song
        // list first shows 0 / 30 准备导入....
        onProgress(ExternalPlaylistImporter.ImportProgress(0, playlist.songs.size, "准备导入..."))
        scope.launch {
            // Four cases come from target and destination. With no target, a new cloud or local
            // playlist is made, and the local call passes null as target. With a target, the cloud
            // branch parses its id as a Long and the local branch passes it unchanged. Cloud
            // results are mapped to strings so every branch yields a String id.
            val result = when {
                targetPlaylistId == null && isCloud -> ExternalPlaylistImporter.importToCloud(context, playlist, cid, onProgress).map { it.toString() }
                targetPlaylistId == null -> ExternalPlaylistImporter.importToLocal(context, playlist, null, onProgress)
                isCloud -> ExternalPlaylistImporter.importToCloudExisting(playlist, targetPlaylistId.toLongOrNull() ?: 0L, cid, onProgress).map { it.toString() }
                else -> ExternalPlaylistImporter.importToLocal(context, playlist, targetPlaylistId, onProgress)
            }
            // On success the shown name prefers the target's name, then the parsed name, then
            // 导入的歌单 when that is blank. The count is the parsed song count.
            state.value = result.fold({
                importedId.value = it
                ImportState.Success(targetPlaylistName ?: playlist.info.name.ifBlank { "导入的歌单" }, playlist.songs.size, isCloud)
            }, { ImportState.Error("导入失败：${it.message}") })
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(LightBg).statusBarsPadding()) {
        PlaylistTopBar("导入外部歌单", onBack)
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Appears only when the screen was opened for a specific target playlist.
            if (targetPlaylistName != null) item { Text("导入到：$targetPlaylistName", color = LightTextSecondary, fontSize = 13.sp) }
            item {
                OutlinedTextField(
                    value = link.value, onValueChange = { link.value = it }, singleLine = true,
                    label = { Text("歌单链接") }, placeholder = { Text("粘贴酷狗歌单分享链接") }, modifier = Modifier.fillMaxWidth()
                )
            }
            item {
                // Disabled for a blank link and while a parse or import runs. It stays usable in
                // Parsed, Success and Error, so another link can be parsed afterwards.
                ImportButton("解析链接", enabled = link.value.isNotBlank() && state.value !is ImportState.Parsing && state.value !is ImportState.Importing) { parse() }
            }
            when (val s = state.value) {
                ImportState.Idle -> {}
                ImportState.Parsing -> item {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), color = LightAccent, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("正在解析...", color = LightTextSecondary, fontSize = 13.sp)
                    }
                }
                is ImportState.Parsed -> {
                    item {
                        Column {
                            Text(s.playlist.info.name, color = LightTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            Text("${s.playlist.info.desc}  共 ${s.playlist.songs.size} 首", color = LightTextMuted, fontSize = 12.sp)
                        }
                    }
                    item {
                        // With a target, one button imports there using targetIsCloud. Without
                        // one, the user picks local or cloud from two buttons of half width each.
                        if (targetPlaylistId != null) {
                            ImportButton("导入到「$targetPlaylistName」") { import(s.playlist, targetIsCloud) }
                        } else Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            Box(Modifier.weight(1f)) { ImportButton("导入为本地歌单") { import(s.playlist, false) } }
                            Box(Modifier.weight(1f)) { ImportButton("导入为云端歌单") { import(s.playlist, true) } }
                        }
                    }
                    // One preview row per parsed song, showing its name and its artist.
                    items(s.playlist.songs) { song ->
                        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(LightCard).padding(horizontal = 14.dp, vertical = 8.dp)) {
                            Text(song.name, color = LightTextPrimary, fontSize = 14.sp, maxLines = 1)
                            Text(song.artist, color = LightTextSecondary, fontSize = 12.sp, maxLines = 1)
                        }
                    }
                }
                is ImportState.Importing -> item {
                    Column {
                        // A total of 0 gives 0 instead of dividing by zero; for example, 12 of 48
                        // gives 0.25.
                        LinearProgressIndicator(
                            progress = { if (s.progress.total > 0) s.progress.current.toFloat() / s.progress.total else 0f },
                            modifier = Modifier.fillMaxWidth(), color = LightAccent
                        )
                        Spacer(Modifier.size(6.dp))
                        Text("${s.progress.current} / ${s.progress.total}  ${s.progress.message}", color = LightTextSecondary, fontSize = 12.sp)
                    }
                }
                is ImportState.Success -> item {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("导入成功：「${s.playlistName}」（${if (s.isCloud) "云端" else "本地"}）共 ${s.songCount} 首", color = LightTextPrimary, fontSize = 14.sp)
                        Text(lastMessage.value, color = LightTextMuted, fontSize = 12.sp)
                        // Opens the result using the id and cloud flag of the import that just
                        // succeeded.
                        ImportButton("查看歌单") { onPlaylistDetail(importedId.value, s.isCloud, s.playlistName) }
                    }
                }
                is ImportState.Error -> item { Text(s.message, color = AccentRed, fontSize = 13.sp) }
            }
        }
    }
}

/**
 * Full-width pill button; when disabled it takes the border colour and ignores clicks.
 */
@Composable
private fun ImportButton(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(if (enabled) LightAccent else LightBorder)
            .clickable(enabled = enabled, onClick = onClick).padding(12.dp),
        contentAlignment = Alignment.Center
    ) { Text(text, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium) }
}
