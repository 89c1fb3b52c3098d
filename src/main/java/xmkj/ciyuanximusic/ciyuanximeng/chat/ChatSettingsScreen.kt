/*
 * Holds the light palette, title bar and one-field edit dialog shared by the chat pages, plus the
 * channel settings screen. The settings screen makes its loads one after another in one effect
 * keyed on the user id: channel info, members, the user's channel remark, then the user's remarks
 * for admins and super admins. The loaded values and the dialog flags are states owned here and
 * handed to ChatSettingsAnimatedContent for display. Each open dialog runs its save in this
 * screen's scope, and one saving flag is shared by all three dialogs.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

// 浅色配色（聊天各页共用）
internal val LightBg = Color(0xFFFAFAFF)
internal val LightCard = Color(0xFFFFFFFF)
internal val LightBorder = Color(0xFFE8E8F0)
internal val LightTextPrimary = Color(0xFF2A2A3A)
internal val LightTextSecondary = Color(0xFF6A6A8A)
internal val LightTextMuted = Color(0xFF9A9AB0)
internal val LightAccent = Color(0xFFFF6B8A)

/** The chat pages' title bar: back arrow when [onBack] is given, the title, then [actions]. */
@Composable
internal fun ChatTopBar(title: String, onBack: (() -> Unit)? = null, actions: @Composable RowScope.() -> Unit = {}) {
    // statusBarsPadding sits inside the Surface, so the bar's colour reaches under the status bar
    // while its content stays below it.
    Surface(color = LightCard, shadowElevation = 2.dp) {
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 12.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Without onBack the title starts at the left edge; ChatScreen passes only actions, so
            // its bar has no arrow.
            if (onBack != null) {
                Box(Modifier.size(32.dp).clip(CircleShape).background(LightBorder).clickable { onBack() }, contentAlignment = Alignment.Center) {
                    Text("←", color = LightTextPrimary, fontSize = 18.sp)
                }
                Spacer(Modifier.width(8.dp))
            }
            // The weight pushes the actions to the right end.
            Text(title, color = LightTextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            actions()
        }
    }
}

/** A one-field editor dialog; "保存" runs [onSave] unless a save is already running. */
@Composable
internal fun ChatEditDialog(title: String, input: MutableState<String>, saving: MutableState<Boolean>, onDismiss: () -> Unit, onSave: () -> Unit) {
    // While saving, the button shows the saving label and ignores taps, but dismissing still
    // closes the dialog. The input is passed on as typed; trimming is left to the callers.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontSize = 16.sp) },
        text = { OutlinedTextField(input.value, { input.value = it }, singleLine = true) },
        confirmButton = { TextButton(onClick = { if (!saving.value) onSave() }) { Text(if (saving.value) "保存中…" else "保存", color = LightAccent) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消", color = LightTextSecondary) } }
    )
}

/**
 * 群设置：频道信息（管理员可改名）、自己的群备注、成员预览与管理员列表（可给管理员设置备注）。
 */
@Composable
fun ChatSettingsScreen(onBack: () -> Unit, onMemberList: () -> Unit, sessionVersion: Int = 0) {
    // Read again only when sessionVersion changes; a new id restarts the load effect.
    val myCid = remember(sessionVersion) { UserSession.ciyuanxiId }
    val screenInfo = rememberScreenInfo()
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(true) }
    val members = remember { mutableStateListOf<ChatApi.Member>() }
    val channelInfo = remember { mutableStateOf<ChatApi.ChannelInfo?>(null) }
    val channelRemark = remember { mutableStateOf<String?>(null) }
    val channelNameInput = remember { mutableStateOf("") }
    val editingChannelName = remember { mutableStateOf(false) }
    val channelRemarkInput = remember { mutableStateOf("") }
    val editingChannelRemark = remember { mutableStateOf(false) }
    val remarkInput = remember { mutableStateOf("") }
    val editingMember = remember { mutableStateOf<ChatApi.Member?>(null) }
    // The user's remarks for managers, keyed by ciyuanxiId; filled by the batch load and handed to
    // the member remark save.
    val remarks = remember { mutableStateMapOf<String, String>() }
    // Shared by the three edit dialogs; each sets it before launching its save.
    val saving = remember { mutableStateOf(false) }

    // Only a failed member load is reported; the other three requests fail silently and leave
    // their states as they were.
    LaunchedEffect(myCid) {
        loading.value = true
        ChatApi.getChannelInfo(myCid).onSuccess { channelInfo.value = it }
        ChatApi.getMembers(myCid).onSuccess { members.clear(); members += it }
            .onFailure { DynamicIslandHost.show("加载失败：${it.message}") }
        ChatApi.getChannelRemark(myCid).onSuccess { channelRemark.value = it }
        // Manager ids come from the member list as it stands after the load above; with no
        // managers, the remarks request is skipped.
        val managerIds = members.filter { it.role == "admin" || it.role == "super_admin" }.map { it.ciyuanxiId }
        // putAll keeps earlier remarks for ids missing from the result.
        if (managerIds.isNotEmpty()) ChatApi.batchGetRemarks(myCid, managerIds).onSuccess { remarks.putAll(it) }
        // Cleared only after all four steps, whether they succeeded or not.
        loading.value = false
    }
    // While this screen is composed, back goes to onBack instead of the default handling.
    BackHandler { onBack() }

    // A null channelInfo or role gives false, so the rename entry stays hidden until the info
    // loads.
    val isAdminOrSuper = channelInfo.value?.myRole.let { it == "admin" || it == "super_admin" }
    Column(Modifier.fillMaxSize().background(LightBg)) {
        ChatTopBar("群设置", onBack)
        val shown = remember { MutableTransitionState(false).apply { targetState = true } }
        AnimatedVisibility(shown, enter = fadeIn()) {
            with(
                ChatSettingsAnimatedContent(
                    screenInfo, isAdminOrSuper, myCid, onMemberList, remarks, loading, members, channelInfo, channelRemark,
                    channelNameInput, editingChannelName, channelRemarkInput, editingChannelRemark, remarkInput, editingMember
                )
            ) { invoke() }
        }
    }

    // The save runs in the screen's scope, so closing the dialog does not cancel it but leaving
    // the screen does.
    if (editingChannelName.value) {
        ChatEditDialog("修改频道名称", channelNameInput, saving, { editingChannelName.value = false }) {
            saving.value = true
            // The name is trimmed here, before saveChannelName sees it.
            scope.launch { saveChannelName(myCid, channelNameInput.value.trim(), channelInfo, editingChannelName, saving) }
        }
    }
    if (editingChannelRemark.value) {
        ChatEditDialog("我的群备注", channelRemarkInput, saving, { editingChannelRemark.value = false }) {
            saving.value = true
            scope.launch { saveChannelRemark(myCid, channelRemarkInput.value.trim(), channelRemark, editingChannelRemark, saving) }
        }
    }
    // editingMember is both the open flag and the target of the member remark dialog.
    editingMember.value?.let { target ->
        ChatEditDialog("给 ${target.username} 设置备注", remarkInput, saving, { editingMember.value = null }) {
            saving.value = true
            scope.launch { saveMemberRemark(myCid, target, remarkInput.value.trim(), remarks, editingMember, saving) }
        }
    }
}
