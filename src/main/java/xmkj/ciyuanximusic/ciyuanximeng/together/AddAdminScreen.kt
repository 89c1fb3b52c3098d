/*
 * Shows a room's users grouped by role and lets the current user promote members to admin or
 * demote admins, up to a fixed cap. AddAdminScreen holds the user list, a loading flag and a
 * transient toast message. It loads the list through TogetherApi when it opens. After every
 * promote or demote call it reloads the whole list, so the counts and buttons always reflect the
 * latest fetch. SectionTitle and UserRow are the row building blocks, and UserRow only renders the
 * action button and reports clicks back through its callback.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.contentMaxWidth
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

/**
 * Admin cap checked only in this screen: it drives the header counter, the member button's label,
 * colour and enabled state, and the guard inside the promote callback.
 */
private const val MAX_ADMINS = 5
/**
 * Fill of the circular avatar frame, visible behind a loading image or around it.
 */
private val DreamBorder = Color(0xFFE8E8F0)

/**
 * Full-screen admin manager for one room, with the owner first, then admins with a demote action,
 * then members with a promote action.
 */
@Composable
fun AddAdminScreen(
    roomId: String,
    onBack: () -> Unit,
    sessionKey: Int
) {
    val scope = rememberCoroutineScope()
    // Keyed on sessionKey, so the id is read from UserSession again only when sessionKey changes
    // and stays fixed across ordinary recompositions.
    val myCid = remember(sessionKey) { UserSession.ciyuanxiId }
    val screenInfo = rememberScreenInfo()

    val users = remember { mutableStateOf<List<TogetherApi.RoomUser>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val toast = remember { mutableStateOf<String?>(null) }

    // Fetches and parses the room's users into users. On any exception the previous list is kept
    // and a message is shown. The finally block clears loading on both paths, so the spinner
    // cannot stay up after a failed request.
    suspend fun refresh() {
        loading.value = true
        try {
            val res = TogetherApi.getRoomUsers(roomId)
            users.value = TogetherApi.parseRoomUsers(res)
        } catch (_: Exception) {
            toast.value = "加载失败"
        } finally {
            loading.value = false
        }
    }

    // Runs refresh on first composition; a new roomId cancels this effect and starts a fresh load.
    LaunchedEffect(roomId) { refresh() }

    // Hide the toast again after a short delay
    LaunchedEffect(toast.value) {
        // The effect is keyed on the message, so a new message restarts the 1500 ms timer. The
        // null check makes the re-run caused by clearing it a no-op.
        if (toast.value != null) {
            delay(1500)
            toast.value = null
        }
    }

    // Routes the system back gesture to the same callback as the on-screen arrow.
    BackHandler { onBack() }

    // Roles are matched as exact strings. A user whose role is none of the three appears in no
    // section, and only the first owner is shown.
    val admins = users.value.filter { it.role == "admin" }
    val owner = users.value.firstOrNull { it.role == "owner" }
    val members = users.value.filter { it.role == "member" }

    Box(
        modifier = Modifier.fillMaxSize().background(DreamWhite),
        contentAlignment = Alignment.TopCenter
    ) {
        Column(modifier = Modifier.fillMaxSize().contentMaxWidth(screenInfo.contentMaxWidth)) {
            Surface(color = DreamWhite, shadowElevation = 2.dp) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .statusBarsPadding()
                        .padding(horizontal = 12.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        modifier = Modifier
                            .size(32.dp)
                            .clip(CircleShape)
                            .background(DreamCard)
                            .clickable { onBack() },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("←", color = DreamText, fontSize = 18.sp)
                    }
                    Spacer(Modifier.width(8.dp))
                    Text(
                        "添加管理员", color = DreamText, fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f)
                    )
                    // Live admin count against the cap; for example, three admins render as "3/5".
                    Text(
                        "${admins.size}/$MAX_ADMINS",
                        color = DreamTextLight, fontSize = 12.sp
                    )
                }
            }

            // While loading, the whole list is replaced by the spinner, including during the
            // reload that follows a promote or demote.
            if (loading.value) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(28.dp),
                        color = DreamPink,
                        strokeWidth = 2.dp
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (owner != null) {
                        // The owner row passes enabled = false and no callback, so its button is
                        // drawn at half opacity and does nothing.
                        item { UserRow(owner, "群主", DreamPink, enabled = false) }
                    }

                    if (admins.isNotEmpty()) {
                        item { SectionTitle("管理员") }
                        // Rows are keyed by ciyuanxiId so they keep identity across reloads.
                        // LazyColumn requires these keys to be unique within the list.
                        items(admins.size, key = { admins[it].ciyuanxiId }) { index ->
                            val admin = admins[index]
                            UserRow(
                                user = admin,
                                actionText = "解除",
                                actionColor = Color(0xFFE57373),
                                enabled = true,
                                onAction = {
                                    if (admin.ciyuanxiId == myCid) {
                                        // Demoting yourself is refused locally with a message, and
                                        // no request is sent; return@UserRow leaves only this
                                        // click lambda.
                                        toast.value = "不能解除自己的管理员"
                                        return@UserRow
                                    }
                                    scope.launch {
                                        // Set before the request so the spinner appears at once.
                                        // refresh sets it again and clears it when the reload
                                        // finishes. The request's result is not inspected; the
                                        // reloaded list shows whatever the server now holds.
                                        loading.value = true
                                        TogetherApi.removeAdmin(roomId, myCid, admin.ciyuanxiId)
                                        refresh()
                                    }
                                }
                            )
                        }
                    }

                    if (members.isNotEmpty()) {
                        item { SectionTitle("成员") }
                        // Every member button follows the admin count: at five admins it is grey,
                        // disabled and shows the full label; at four it is purple and active.
                        items(members.size, key = { members[it].ciyuanxiId }) { index ->
                            UserRow(
                                user = members[index],
                                actionText = if (admins.size >= MAX_ADMINS) "已满" else "升管理",
                                actionColor = if (admins.size >= MAX_ADMINS) Color.Gray else DreamPurple,
                                enabled = admins.size < MAX_ADMINS,
                                onAction = {
                                    if (admins.size >= MAX_ADMINS) return@UserRow
                                    scope.launch {
                                        loading.value = true
                                        // The member is looked up by index when the coroutine
                                        // runs, using the members list captured in this
                                        // composition.
                                        TogetherApi.assignAdmin(roomId, myCid, members[index].ciyuanxiId)
                                        refresh()
                                    }
                                }
                            )
                        }
                    }

                    // The empty-room message appears only when the fetched list itself is empty,
                    // not when users exist but none match a known role.
                    if (users.value.isEmpty()) {
                        item {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(top = 60.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                Text("房间暂无成员", color = DreamTextLight, fontSize = 13.sp)
                            }
                        }
                    }
                }
            }
        }

        // Copied to a local val so the nullable state value can be smart-cast for the Text below.
        val toastText = toast.value
        if (toastText != null) {
            // Drawn after the Column inside the same Box, so it overlays the content, centred on
            // screen.
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Surface(
                    modifier = Modifier.padding(horizontal = 40.dp),
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xCC000000)
                ) {
                    Text(
                        toastText,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
                        color = Color.White,
                        fontSize = 13.sp
                    )
                }
            }
        }
    }
}

/**
 * Small muted heading placed above the admin and member groups.
 */
@Composable
internal fun SectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(top = 6.dp, bottom = 4.dp),
        color = DreamTextLight,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * One user card with avatar, nickname, id and a coloured action button. It holds no state; the
 * caller decides the label, colour, enabled flag and click behaviour.
 */
@Composable
internal fun UserRow(
    user: TogetherApi.RoomUser,
    actionText: String,
    actionColor: Color,
    enabled: Boolean,
    onAction: () -> Unit = {}
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(DreamCard)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            modifier = Modifier
                .size(38.dp)
                .clip(CircleShape)
                .background(DreamBorder),
            contentAlignment = Alignment.Center
        ) {
            // An empty avatarUrl gets a gradient placeholder. Otherwise Coil loads the URL,
            // cropped to fill the circle clipped on the parent Box.
            if (user.avatarUrl.isNotEmpty()) {
                AsyncImage(
                    model = user.avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Box(
                    Modifier.fillMaxSize().background(
                        Brush.linearGradient(listOf(DreamPink, DreamPurple))
                    ),
                    contentAlignment = Alignment.Center
                ) {
                    Text("🙂", fontSize = 14.sp)
                }
            }
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            // An empty nickname falls back to a fixed label so the row never shows a blank name.
            Text(
                user.nickname.ifEmpty { "用户" }, color = DreamText,
                fontSize = 13.sp, fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(2.dp))
            Text(
                "次惜号：${user.ciyuanxiId}", color = DreamTextLight,
                fontSize = 10.sp, maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The click goes straight to onAction, whose default is a no-op; enabled alone decides
        // whether clicks are delivered.
        Button(
            onClick = onAction,
            enabled = enabled,
            shape = RoundedCornerShape(14.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = actionColor,
                disabledContainerColor = actionColor.copy(alpha = 0.5f)
            ),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp)
        ) {
            Text(
                actionText, color = DreamWhite, fontSize = 11.sp, textAlign = TextAlign.Center
            )
        }
    }
}
