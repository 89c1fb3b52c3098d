/*
 * Draws the create-room sheet and submits the new room when its button is pressed. Every piece of
 * form state comes from the caller as a MutableState. This body reads coverPath but never writes
 * it, so whatever handles the image launcher's result must fill it in. A click checks the title
 * and then starts createRoom on the given scope. createRoom sets creating, uploads the cover if
 * one was picked, and calls TogetherApi.createRoom. It then either hands the room id to onCreated
 * or puts a message in toast, and creating is reset on every exit.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** 内容体主体 */
@Composable
internal fun CreateRoomSheetBody(
    launcher: ManagedActivityResultLauncher<String, Uri?>,
    scope: CoroutineScope,
    context: Context,
    onCreated: (String) -> Unit,
    onDismiss: () -> Unit,
    coverPath: MutableState<String>,
    title: MutableState<String>,
    notice: MutableState<String>,
    creating: MutableState<Boolean>,
    toast: MutableState<String?>
) {
    // navigationBarsPadding keeps the button clear of the system navigation bar. The vertical
    // scroll keeps the later fields reachable when the content is taller than the sheet.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 18.dp, vertical = 14.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // 顶部：标题 + 关闭按钮
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) makes the heading take the leftover width, which pushes the close circle
            // to the right edge.
            Text("创建房间", modifier = Modifier.weight(1f), color = DreamText, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            // Closing only calls onDismiss, so a createRoom already launched on scope keeps
            // running.
            Box(modifier = Modifier.size(28.dp).clip(CircleShape).background(DreamCard).clickable { onDismiss() }, contentAlignment = Alignment.Center) {
                Text("×", color = DreamTextLight, fontSize = 18.sp)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // 封面选择
        Box(
            modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(14.dp)).background(if (coverPath.value.isNotEmpty()) Brush.linearGradient(listOf(DreamWhite, DreamWhite)) else Brush.linearGradient(listOf(DreamPink, DreamPurple))).clickable { launcher.launch("image/*") },
            contentAlignment = Alignment.Center
        ) {
            // A non-empty coverPath is the picked image's URI string, which AsyncImage crops to
            // fill the 140dp box. Tapping the box again relaunches the picker so the cover can be
            // replaced.
            if (coverPath.value.isNotEmpty()) {
                AsyncImage(model = coverPath.value, contentDescription = null, modifier = Modifier.fillMaxWidth().fillMaxHeight(), contentScale = ContentScale.Crop)
            } else {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("♪", color = DreamWhite, fontSize = 38.sp)
                    Spacer(modifier = Modifier.height(4.dp))
                    Text("点击选择房间封面（可选）", color = DreamWhite, fontSize = 12.sp)
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // 房间标题
        Text("房间标题", color = DreamTextLight, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(6.dp))
        // The title is capped at 30 characters by rejecting the whole edit. Pasting text that
        // would make it 31 or more leaves the field unchanged rather than cutting the paste short.
        BasicTextField(
            value = title.value,
            onValueChange = { if (it.length <= 30) title.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = androidx.compose.ui.text.TextStyle(color = DreamText, fontSize = 14.sp),
            singleLine = true,
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DreamCard).padding(horizontal = 12.dp, vertical = 10.dp)) {
                    // The hint and the input share one Box, so the hint sits under the text field
                    // and shows only while the title is empty.
                    if (title.value.isEmpty()) Text("请输入房间标题", color = DreamTextLight, fontSize = 14.sp)
                    innerTextField()
                }
            }
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 房间公告
        Text("房间公告", color = DreamTextLight, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(modifier = Modifier.height(6.dp))
        // The notice is multi-line and uses the same reject-the-edit cap, at 200 characters.
        // Unlike the title, it is sent without trimming.
        BasicTextField(
            value = notice.value,
            onValueChange = { if (it.length <= 200) notice.value = it },
            modifier = Modifier.fillMaxWidth(),
            textStyle = androidx.compose.ui.text.TextStyle(color = DreamText, fontSize = 14.sp),
            singleLine = false,
            decorationBox = { innerTextField ->
                Box(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(DreamCard).padding(horizontal = 12.dp, vertical = 10.dp)) {
                    if (notice.value.isEmpty()) Text("请输入房间公告", color = DreamTextLight, fontSize = 14.sp)
                    innerTextField()
                }
            }
        )

        Spacer(modifier = Modifier.height(18.dp))

        // 创建按钮
        Button(
            onClick = {
                if (title.value.isBlank()) { toast.value = "请填写房间标题"; return@Button }
                scope.launch { createRoom(context, onCreated, creating, toast, coverPath, title, notice) }
            },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = !creating.value && title.value.isNotBlank(),
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(containerColor = DreamPink, disabledContainerColor = DreamPink.copy(alpha = 0.5f))
        ) {
            // The button is disabled while creating is true or the title is blank. The onClick
            // blank check is a second guard that shows a toast instead of submitting. While a
            // request runs, the label becomes a spinner.
            createRoomLabel(creating.value)
        }

        Spacer(modifier = Modifier.height(6.dp))
        // This limit is only displayed. Any refusal from the server reaches the user through the
        // toast in createRoom.
        Text("每位用户最多创建 1 个房间", modifier = Modifier.fillMaxWidth(), color = DreamTextLight, fontSize = 11.sp, textAlign = TextAlign.Center)
    }
}

/** Uploads the picked cover (if any) as RoomCoverUploadAction does, then creates the room and enters it. */
private suspend fun createRoom(
    context: Context,
    onCreated: (String) -> Unit,
    creating: MutableState<Boolean>,
    toast: MutableState<String?>,
    coverPath: MutableState<String>,
    title: MutableState<String>,
    notice: MutableState<String>
) {
    // creating is set first so the button is disabled and the spinner shows during both the cover
    // upload and the create request.
    creating.value = true
    try {
        // The same ciyuanxiId is passed to both the upload and the create call.
        val cid = UserSession.ciyuanxiId
        // coverUrl is a fresh local state that the upload writes into. If no cover was picked it
        // stays empty, and the room is created with an empty cover URL.
        val coverUrl = mutableStateOf("")
        if (coverPath.value.isNotEmpty()) {
            // The two other new states are built just for this call and never read afterwards. The
            // trailing () runs the action right away, and only coverUrl decides whether creation
            // goes on.
            RoomCoverUploadAction(context, Uri.parse(coverPath.value), { toast.value = it }, cid, mutableStateOf(true), coverUrl, mutableStateOf(""))()
            // A failed upload has shown its message; the room is not created without the chosen cover
            if (coverUrl.value.isEmpty()) return
        }
        // The title is sent trimmed, while the notice is sent exactly as typed.
        val res = TogetherApi.createRoom(cid, title.value.trim(), notice.value, coverUrl.value)
        // A missing data object or room_id gives an empty roomId, not null.
        val roomId = res.optJSONObject("data")?.optString("room_id").orEmpty()
        // Success needs code 0 and a non-empty room_id; a missing code reads as -1. For example,
        // {"code":0,"data":{}} fails and shows the server msg, or "创建失败" if msg is empty.
        if (res.optInt("code", -1) == 0 && roomId.isNotEmpty()) onCreated(roomId)
        else toast.value = res.optString("msg").ifEmpty { "创建失败" }
    } catch (e: Exception) {
        // Any exception from the upload or the request lands here. A null message still prints,
        // giving "创建失败：null".
        toast.value = "创建失败：${e.message}"
    } finally {
        // This also runs after the early return for a missing cover URL, so the button is
        // re-enabled on every path.
        creating.value = false
    }
}

/**
 * Renders only the content inside the create button, switching on the creating flag passed in.
 */
@Composable
private fun createRoomLabel(creating: Boolean) {
    // At 18dp with a 2dp stroke, the spinner fits inside the 46dp-high button without changing its
    // size.
    if (creating) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = DreamWhite, strokeWidth = 2.dp)
    else Text("创建", color = DreamWhite, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}
