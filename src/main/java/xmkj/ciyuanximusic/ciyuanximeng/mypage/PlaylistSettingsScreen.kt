/*
 * Edits a playlist's name, description and cover, and leads on to import and deletion. The name
 * starts from the playlistName passed in. The description and cover are loaded once per playlistId
 * from the cloud or local store. A picked image is copied to the cache and held in newCoverPath
 * until saved. A local save writes straight to LocalPlaylistManager; a cloud save first uploads
 * any new cover and then updates the playlist. Both report through handleSaveResult, which gets
 * onSuccess to store the cover, show a toast and go back.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** 歌单设置：名称、简介、封面，导入外部歌单，删除歌单 */
@Composable
fun PlaylistSettingsScreen(
    playlistId: String,
    isCloud: Boolean,
    playlistName: String,
    onBack: () -> Unit,
    onImport: () -> Unit,
    onDone: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val name = remember { mutableStateOf(playlistName) }
    val desc = remember { mutableStateOf("") }
    val currentCover = remember { mutableStateOf("") }
    // A newly picked cover, copied into the cache; empty keeps the current one
    val newCoverPath = remember { mutableStateOf("") }
    val saving = remember { mutableStateOf(false) }
    val showDelete = remember { mutableStateOf(false) }
    val cid = UserSession.ciyuanxiId

    BackHandler(onBack = onBack)

    LaunchedEffect(playlistId) {
        if (isCloud) {
            // A non-numeric id or a failed fetch is ignored, which leaves the description and
            // cover empty.
            playlistId.toLongOrNull()?.let { PlaylistApi.getPlaylistDetail(cid, it).getOrNull() }?.playlist?.let {
                desc.value = it.description
                currentCover.value = it.coverUrl
            }
        } else {
            LocalPlaylistManager.getPlaylist(playlistId)?.let {
                desc.value = it.description
                currentCover.value = it.coverLocalPath
            }
        }
    }

    // GetContent gives null when the user cancels, and then nothing changes. Each pick is copied
    // to a cache file named with the current time in milliseconds, so a new pick gets its own
    // path.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) try {
            val file = File(context.cacheDir, "playlist_cover_${System.currentTimeMillis()}.jpg")
            context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
            newCoverPath.value = file.absolutePath
        } catch (e: Exception) {
            Toast.makeText(context, "封面读取失败：${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    // Uses only the cover argument; the name and description passed to it are ignored.
    val onSuccess: (String, String, String) -> Unit = { _, _, cover ->
        currentCover.value = cover
        Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
        onBack()
    }

    // Inputs are trimmed before saving. saving is set before the coroutine starts, so the save
    // button is disabled right away.
    fun save() {
        val newName = name.value.trim()
        val newDesc = desc.value.trim()
        saving.value = true
        scope.launch {
            // A mutable holder for the final cover, handed to handleSaveResult. It stays empty
            // unless a cover was picked (local) or uploaded (cloud).
            val finalCoverUrl = Ref.ObjectRef<String>().apply { element = "" }
            if (!isCloud) {
                // The picked path is passed as is, empty when no new cover was chosen.
                LocalPlaylistManager.updatePlaylist(playlistId, newName, newDesc, newCoverPath.value)
                finalCoverUrl.element = newCoverPath.value
                // The local path always reports success to handleSaveResult.
                handleSaveResult(Result.success(Unit), finalCoverUrl, onSuccess, newName, newDesc, context, currentCover, saving)
                return@launch
            }
            val pid = playlistId.toLongOrNull() ?: 0L
            // These early exits go through helpers that also receive the saving flag.
            if (pid <= 0L) return@launch showInvalidPlaylistId(context, saving)
            if (!UserSession.isLoggedIn) return@launch showLoginRequired(context, saving)
            try {
                var coverPath = ""
                // Uploads only when a new cover was picked. getOrThrow turns an upload failure
                // into an exception, which the catch below handles. With no new cover, the empty
                // url and path are sent to updatePlaylist.
                if (newCoverPath.value.isNotEmpty()) {
                    val (url, path) = PlaylistApi.uploadCover(cid, File(newCoverPath.value)).getOrThrow()
                    finalCoverUrl.element = url
                    coverPath = path
                }
                val result = PlaylistApi.updatePlaylist(cid, pid, newName, newDesc, finalCoverUrl.element, coverPath)
                handleSaveResult(result, finalCoverUrl, onSuccess, newName, newDesc, context, currentCover, saving)
            } catch (e: Exception) {
                showSaveException(context, e, saving)
            }
        }
    }

    // The local branch gives a success result whatever deletePlaylist returns, so only the cloud
    // call can lead to the failure toast. The dialog closes before the result is checked, whether
    // it succeeded or failed.
    fun delete() = scope.launch {
        val result = if (isCloud) PlaylistApi.deletePlaylist(cid, playlistId.toLongOrNull() ?: 0L)
        else Result.success(LocalPlaylistManager.deletePlaylist(playlistId))
        showDelete.value = false
        if (result.isSuccess) {
            Toast.makeText(context, "歌单已删除", Toast.LENGTH_SHORT).show()
            onDone()
        } else {
            Toast.makeText(context, "删除失败：${result.exceptionOrNull()?.message}", Toast.LENGTH_SHORT).show()
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(LightBg).statusBarsPadding()) {
        PlaylistTopBar("歌单设置", onBack)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier.size(88.dp).clip(RoundedCornerShape(16.dp)).background(LightAccent.copy(alpha = 0.15f))
                        .clickable { imagePicker.launch("image/*") },
                    contentAlignment = Alignment.Center
                ) {
                    // A newly picked cover is shown in place of the current one until it is saved
                    // or replaced.
                    val shown = newCoverPath.value.ifEmpty { currentCover.value }
                    if (shown.isNotEmpty()) AsyncImage(model = shown, contentDescription = "歌单封面", modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    else Icon(IconsEx.Image(), null, modifier = Modifier.size(32.dp), tint = LightAccent)
                }
                Spacer(Modifier.width(14.dp))
                Text("更换封面", color = LightAccent, fontSize = 14.sp, modifier = Modifier.clickable { imagePicker.launch("image/*") })
            }
            OutlinedTextField(value = name.value, onValueChange = { name.value = it }, label = { Text("歌单名称") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(value = desc.value, onValueChange = { desc.value = it }, label = { Text("歌单简介") }, minLines = 3, modifier = Modifier.fillMaxWidth())
            Box(
                modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(LightAccent)
                    .clickable(enabled = !saving.value) { save() }.padding(12.dp),
                contentAlignment = Alignment.Center
            ) {
                if (saving.value) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                else Text("保存修改", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            }
            SettingsRow("导入外部歌单", LightTextPrimary, onImport)
            SettingsRow("删除歌单", AccentRed) { showDelete.value = true }
        }
    }

    // The prompt shows the name as it is currently typed in the field, which may differ from the
    // saved name.
    if (showDelete.value) {
        AlertDialog(
            onDismissRequest = { showDelete.value = false },
            confirmButton = { TextButton(onClick = { delete() }) { Text("删除", color = AccentRed) } },
            dismissButton = { TextButton(onClick = { showDelete.value = false }) { Text("取消") } },
            title = { Text("删除歌单", color = LightTextPrimary) },
            text = { Text("确定删除「${name.value}」吗？此操作不可撤销", color = LightTextSecondary, fontSize = 13.sp) },
            containerColor = LightCard
        )
    }
}

/**
 * One tappable settings row: a coloured title that fills the width, followed by a trailing arrow.
 */
@Composable
private fun SettingsRow(title: String, color: Color, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(LightCard).clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, color = color, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Icon(IconsEx.ArrowRight(), null, modifier = Modifier.size(18.dp), tint = LightTextMuted)
    }
}
