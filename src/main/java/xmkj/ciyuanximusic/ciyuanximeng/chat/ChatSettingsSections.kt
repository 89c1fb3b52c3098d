/*
 * Draws the sections of the channel settings screen: the channel card with rename and own remark,
 * the member count, a preview grid of up to twelve members, and one card per manager with the
 * user's remark for them. The sections only read the values they are given and set editing states.
 * Opening a dialog means filling its input state first and then raising its flag; the dialogs
 * themselves are drawn by the settings screen.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi

/**
 * Clipping comes before the background, so the card colour follows the 14 dp rounded corners.
 */
private fun Modifier.card() = fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(LightCard)

/** A label and its value on one line; tappable when [onClick] is given. */
@Composable
private fun SettingRow(label: String, value: String, onClick: (() -> Unit)?) {
    // With no onClick the row gets no clickable modifier at all, so it has no ripple and no click
    // semantics.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = LightTextPrimary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = LightTextSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (onClick != null) Text("  ›", color = LightTextMuted, fontSize = 16.sp)
    }
}

/** Channel name and description; admins rename it; everyone sets their own remark for the channel. */
@Composable
internal fun ChannelInfoSection(
    members: List<ChatApi.Member>,
    isAdminOrSuper: Boolean,
    channelInfo: MutableState<ChatApi.ChannelInfo?>,
    channelRemark: MutableState<String?>,
    channelNameInput: MutableState<String>,
    editingChannelName: MutableState<Boolean>,
    channelRemarkInput: MutableState<String>,
    editingChannelRemark: MutableState<Boolean>
) {
    // Empty until the channel info loads.
    val name = channelInfo.value?.name.orEmpty()
    Column(Modifier.card()) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            // An empty url makes the avatar show the name's first character.
            ChatAvatar("", name, 52.dp)
            Column(Modifier.padding(start = 12.dp)) {
                Text(name, color = LightTextPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text("${members.size} 名成员 · ${channelInfo.value?.description.orEmpty()}", color = LightTextMuted, fontSize = 12.sp)
            }
        }
        // Only admins and super admins get a tap action. It seeds the input with the current name
        // before raising the flag, so the dialog opens with the text to edit.
        SettingRow("频道名称", name, if (isAdminOrSuper) ({ channelNameInput.value = name; editingChannelName.value = true }) else null)
        SettingRow("我的群备注", channelRemark.value.orEmpty().ifEmpty { "未设置" }) {
            // Input first, then the flag, so the dialog opens on the current remark; null is
            // seeded as an empty string.
            channelRemarkInput.value = channelRemark.value.orEmpty()
            editingChannelRemark.value = true
        }
    }
}

@Composable
internal fun MembersHeaderSection(members: List<ChatApi.Member>) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp)) {
        Text("群成员", color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
        Text("${members.size}人", color = LightTextMuted, fontSize = 13.sp)
    }
}

/** The first two rows of members (six a row) and the way to the full list. */
@Composable
internal fun MemberListSection(members: List<ChatApi.Member>, myCiyuanxiId: String, onMemberListClick: () -> Unit) {
    Column(Modifier.card().padding(vertical = 12.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = 8.dp)) {
            // Each cell is a sixth of the width left after the 8 dp side padding, and take(12)
            // passes at most twelve members. Example: a 360 dp wide card gives (360 - 16) / 6 ≈
            // 57.3 dp cells.
            val row = QqMemberGridRowContent(members.take(12), myCiyuanxiId, maxWidth / 6)
            // maxItemsInEachRow = 6 breaks the grid after six cells even when more would fit.
            FlowRow(maxItemsInEachRow = 6) { row(this) }
        }
        Text(
            "查看全部成员 ›", color = LightAccent, fontSize = 13.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onMemberListClick).padding(top = 10.dp)
        )
    }
}

/** One member in a grid: avatar and name, the name in the accent colour for oneself. */
@Composable
internal fun MemberGridAvatar(member: ChatApi.Member, isMe: Boolean, itemWidth: Dp) {
    // A fixed width keeps the cells in columns; the name is ellipsised to it.
    Column(Modifier.width(itemWidth).padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        ChatAvatar(member.avatarUrl, member.username, 42.dp)
        Text(
            member.username, color = if (isMe) LightAccent else LightTextSecondary, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp, start = 2.dp, end = 2.dp)
        )
    }
}

@Composable
internal fun ManagersHeader() {
    Text("管理员", color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
}

/** A manager with one's own remark for them; tapping another manager edits that remark. */
@Composable
internal fun ManagerItem(manager: ChatApi.Member, remark: String, isMe: Boolean, onClick: () -> Unit) {
    // The clip inside card() comes before clickable, so the ripple stays inside the rounded
    // corners.
    Row(Modifier.card().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        ChatAvatar(manager.avatarUrl, manager.username, 40.dp)
        Column(Modifier.weight(1f).padding(start = 10.dp)) {
            Text(manager.username + if (isMe) "（我）" else "", color = LightTextPrimary, fontSize = 14.sp)
            // A set remark always shows. With no remark, one's own entry shows a blank line and
            // anyone else's invites a tap.
            Text(
                when { remark.isNotEmpty() -> "备注：$remark"; isMe -> ""; else -> "点击设置备注" },
                color = LightTextMuted, fontSize = 12.sp
            )
        }
        // Any role other than super_admin is labelled as a plain admin.
        Text(if (manager.role == "super_admin") "超级管理员" else "管理员", color = LightAccent, fontSize = 11.sp)
    }
}

@Composable
internal fun MembersFooter() {
    // The navigation bar inset plus 24 dp of height end the scrolling content.
    Spacer(Modifier.navigationBarsPadding().height(24.dp))
}
