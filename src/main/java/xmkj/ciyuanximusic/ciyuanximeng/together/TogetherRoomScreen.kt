/*
 * Shows the room list for a shared listening feature: a scrolling notice strip, a search field, a
 * body that switches between a login prompt, a spinner, an empty hint and a grid of room cards,
 * and a floating create button. On first composition one LaunchedEffect fetches rooms through
 * TogetherApi into local state. Searching refetches and filters that same state on the client. A
 * short-lived toast and the create-room sheet are both driven by flags held in remembered state.
 * The sheet's success callback hands the new room id to the same onEnterRoom used by the cards.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.rememberScreenInfo

// Together 房间列表（主页）
//
// - 顶部滚动公告 + 搜索栏（按房主次惜号 / 房间ID / 标题搜索）
// - 主体：未登录显示登录按钮；已登录加载房间列表
// - 右下角浮动悬浮按钮：创建房间
// - 房间卡片：封面 / 标题（最多1行）/ 房主头像 + 昵称（最多1行）左下

@Composable
fun TogetherRoomScreen(
    onLoginClick: () -> Unit,
    onEnterRoom: (String) -> Unit,
    sessionKey: Int
) {
    val scope = rememberCoroutineScope()
    // The login flag is read once and cached under sessionKey, so a login or logout changes this
    // screen only when the caller passes a new sessionKey. UserSession is not observed here.
    val loggedIn = remember(sessionKey) { UserSession.isLoggedIn }
    val screen = rememberScreenInfo()

    // All screen state is plain remembered MutableState. It lives only while this composable stays
    // in the composition and is lost on configuration change.
    val rooms = remember { mutableStateOf<List<TogetherApi.Room>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val keyword = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val showCreateSheet = remember { mutableStateOf(false) }
    val toastText = remember { mutableStateOf<String?>(null) }

    // === 加载房间列表 ===
    LaunchedEffect(Unit) {
        // This load runs once per entry into composition, whether or not the user is logged in.
        // The !loggedIn branch below is checked first, so when logged out a loaded list or a
        // failure stays hidden behind the login prompt, although the failure toast can still
        // appear.
        loading.value = true
        try {
            val r = TogetherApi.getRooms(1, 50)
            rooms.value = TogetherApi.parseRoomList(r)
        } catch (_: Exception) {
            // 加载失败时显示空列表
            rooms.value = emptyList()
            // A failed load clears the list, so the body falls through to the empty-room hint, and
            // the toast says why.
            toastText.value = "加载失败"
        } finally {
            loading.value = false
        }
    }

    // Keyed on the toast text, this timer restarts whenever a different message is set. It clears
    // the toast after 1.8 s. Setting null restarts the effect, but the effect then does nothing.
    // Setting the same text again while it is showing does not extend the timer.
    LaunchedEffect(toastText.value) {
        if (toastText.value != null) {
            delay(1800)
            toastText.value = null
        }
    }

    // The toast is declared after the Column inside this Box, so it is drawn on top of the list
    // and the create button.
    Box(modifier = Modifier.fillMaxSize().background(DreamWhite)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部阴影条
            Surface(
                color = DreamWhite,
                shadowElevation = 2.dp,
                modifier = Modifier.fillMaxWidth()
            ) {}

            // 滚动公告框（贴顶、字号缩小，无标题）
            BulletScrollBox(BULLET_TEXT)

            Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp)) {
                // The field only edits keyword. The list changes only when the IME search action
                // fires, and clearing the text with × does not reload it.
                BasicTextField(
                    value = keyword.value,
                    onValueChange = { keyword.value = it },
                    singleLine = true,
                    textStyle = TextStyle(color = DreamText, fontSize = 14.sp),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        scope.launch {
                            searching.value = true
                            try {
                                // A blank keyword matches every room, so it brings the whole list back.
                                val kw = keyword.value.trim()
                                // Search uses the same request as the initial load and filters on
                                // the client. Each room is checked, case-sensitively, for whether
                                // its roomId, title or ownerNickname contains the trimmed keyword.
                                // For example, "  jazz " becomes "jazz" and keeps only rooms whose
                                // id, title or nickname includes that text.
                                val r = TogetherApi.getRooms(1, 50)
                                rooms.value = TogetherApi.parseRoomList(r).filter {
                                    it.roomId.contains(kw) || it.title.contains(kw) || it.ownerNickname.contains(kw)
                                }
                            } catch (_: Exception) {
                                // Unlike the initial load, a failed search leaves the previous
                                // list in place and only shows the toast.
                                toastText.value = "搜索失败"
                            } finally {
                                searching.value = false
                            }
                        }
                    }),
                    decorationBox = { inner ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(42.dp)
                                .clip(RoundedCornerShape(21.dp))
                                .background(DreamCard)
                                .padding(horizontal = 14.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("🔍", fontSize = 14.sp)
                            Spacer(Modifier.width(8.dp))
                            // The placeholder and the real text field share one Box, and the
                            // placeholder is composed only while keyword is empty, so the two
                            // never overlap.
                            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                                if (keyword.value.isEmpty()) {
                                    Text("搜索房主次惜号 / 房间ID / 标题", color = DreamTextLight, fontSize = 13.sp)
                                }
                                inner()
                            }
                            // The clear button resets only the text. It appears once at least one
                            // character is typed.
                            if (keyword.value.isNotEmpty()) {
                                Text("×", color = DreamTextLight, fontSize = 16.sp,
                                    modifier = Modifier.clickable { keyword.value = "" }.padding(4.dp))
                            }
                        }
                    }
                )
            }

            // 主体
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Branch order sets priority: login prompt, then the spinner while either the load
                // or a search is running, then the empty hint, then the grid. For example, an
                // empty search result shows the empty hint once searching turns false.
                when {
                    !loggedIn -> {
                        Column(modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("未登录", color = DreamText, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            Spacer(Modifier.height(6.dp))
                            Text("无法使用该功能，请先登录账号", color = DreamTextLight, fontSize = 12.sp)
                            Spacer(Modifier.height(16.dp))
                            Button(
                                onClick = onLoginClick,
                                shape = RoundedCornerShape(22.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = DreamPink)
                            ) { Text("登录", color = DreamWhite) }
                        }
                    }
                    // While a search runs, the spinner label reads as searching. Otherwise it
                    // reads as loading.
                    loading.value || searching.value -> {
                        Column(modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(modifier = Modifier.size(28.dp), color = DreamPink, strokeWidth = 2.dp)
                            Spacer(Modifier.height(10.dp))
                            Text(if (searching.value) "搜索中…" else "加载中…", color = DreamTextLight, fontSize = 12.sp)
                        }
                    }
                    rooms.value.isEmpty() -> {
                        Column(modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            Text("♪", color = DreamBorder, fontSize = 40.sp)
                            Spacer(Modifier.height(8.dp))
                            Text("暂无房间，点击右下角加号创建吧", color = DreamTextLight, fontSize = 13.sp)
                        }
                    }
                    else -> {
                        // 房间列表 grid
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(minSize = screen.cardMinSize),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // GridCells.Adaptive fits as many columns as allow each card at least
                            // screen.cardMinSize wide. If that were 150.dp on a 360.dp screen, the
                            // 336.dp left after padding holds two cards and one 10.dp gap, but not
                            // three. Lazy grid keys must be unique, so two rooms sharing a roomId
                            // would fail at layout.
                            items(rooms.value, key = { it.roomId }) { item ->
                                RoomCard(item, onClick = { onEnterRoom(item.roomId) })
                            }
                        }
                    }
                }

                // 右下角创建房间按钮（仅登录后显示）
                if (loggedIn) {
                    // The create button is aligned to the bottom end of the body Box, so it floats
                    // over whichever body branch is showing. It is drawn only when logged in. The
                    // shadow is applied before the clip, so the glow lies outside the circle.
                    Box(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(end = 18.dp, bottom = 18.dp)
                            .size(54.dp)
                            .shadow(6.dp, CircleShape, ambientColor = DreamPink, spotColor = DreamPurple)
                            .clip(CircleShape)
                            .background(Brush.linearGradient(listOf(DreamPink, DreamPurple)))
                            .clickable {
                                // Tapping only raises showCreateSheet. The sheet itself is
                                // composed at the end of this function.
                                scope.launch {
                                    // 打开创建房间面板
                                    showCreateSheet.value = true
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        Text("+", color = DreamWhite, fontSize = 30.sp, fontWeight = FontWeight.Light)
                    }
                }
            }
        }

        // 全局 toast
        if (toastText.value != null) {
            // The toast is centred over the whole screen with 40.dp side margins, so long messages
            // wrap rather than touching the edges.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Color(0xCC000000),
                    modifier = Modifier.padding(horizontal = 40.dp)
                ) {
                    Text(toastText.value!!, color = DreamWhite, fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
                }
            }
        }
    }

    // 创建房间 sheet
    if (showCreateSheet.value) {
        // When a room is created, the sheet is closed before navigating, so its flag is already
        // false if this screen is shown again. A dismiss only lowers the flag.
        CreateRoomSheet(
            onDismiss = { showCreateSheet.value = false },
            onCreated = { roomId ->
                showCreateSheet.value = false
                onEnterRoom(roomId)
            }
        )
    }
}

/**
 * Draws one room as a clickable rounded card: a 4:3 cover with a listener-count badge, then a
 * one-line title and an owner row. Empty cover, avatar, title or nickname values each fall back to
 * a fixed placeholder.
 */
@Composable
private fun RoomCard(room: TogetherApi.Room, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(DreamCard)
            .clickable { onClick() }
    ) {
        // 封面区：4:3 高度
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .background(DreamBorder)
        ) {
            // An empty coverUrl skips image loading and shows a pink-to-purple gradient with a
            // note glyph. A non-empty URL is cropped to fill the 4:3 box, which keeps every card
            // in a row the same height.
            if (room.coverUrl.isNotEmpty()) {
                AsyncImage(
                    model = room.coverUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize()
                )
            } else {
                Box(
                    modifier = Modifier.fillMaxSize()
                        .background(Brush.linearGradient(listOf(DreamPink, DreamPurple))),
                    contentAlignment = Alignment.Center
                ) {
                    Text("♪", color = DreamWhite, fontSize = 38.sp)
                }
            }
            // 在线人数角标（右上角）
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color(0x99000000),
                modifier = Modifier.align(Alignment.TopEnd).padding(6.dp)
            ) {
                // The badge is declared after the cover, so it is drawn over the image at the top
                // end. The count is shown as given, so a value of 0 still shows a badge.
                val text = "${room.onlineCount}人在听"
                Text(text, color = DreamWhite, fontSize = 10.sp,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp))
            }
        }
        Column(modifier = Modifier.padding(10.dp)) {
            // The title is limited to one line with an ellipsis, so long titles do not change card
            // height. An empty title shows a default name.
            Text(
                room.title.ifEmpty { "未命名房间" },
                color = DreamText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(4.dp))
            // 房主信息左下角（头像 + 昵称，单行）
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The avatar sits in an 18.dp circle. An empty URL shows an emoji in its place
                // rather than a blank disc.
                Box(
                    modifier = Modifier.size(18.dp).clip(CircleShape).background(DreamBorder),
                    contentAlignment = Alignment.Center
                ) {
                    if (room.ownerAvatarUrl.isNotEmpty()) {
                        AsyncImage(
                            model = room.ownerAvatarUrl,
                            contentDescription = null,
                            contentScale = ContentScale.Crop,
                            modifier = Modifier.fillMaxSize()
                        )
                    } else {
                        Text("🏠", fontSize = 9.sp)
                    }
                }
                Spacer(Modifier.width(5.dp))
                // With weight(1f) the nickname takes only the width left after the avatar and the
                // 5.dp spacer, so the ellipsis applies inside the card.
                Text(room.ownerNickname.ifEmpty { "房主" },
                    color = DreamTextLight, fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f))
            }
        }
    }
}

/**
 * This border and placeholder grey is private to this file. The other Dream colours are defined
 * elsewhere in the package.
 */
private val DreamBorder = Color(0xFFE8E8F0)

// 滚动公告内容（贴顶、不带标题、字号 12sp）
private const val BULLET_TEXT =
    "次元惜为各位老板准备了免费的听歌房间，人数没有上限但可能有些小问题欢迎指出来，作者会改的注意一下，房间会有AI管理员实时检测各位发的消息请各位注意一下言辞，不要侮辱，不要骂人，不要传谣，不要信谣感谢您的支持与理解，希望您用的开心！！    "

// 贴顶滚动公告：无标题，字号 12sp
@Composable
private fun BulletScrollBox(text: String) {
    // The infinite transition runs for as long as the strip stays in the composition and restarts
    // from zero on each cycle.
    val infinite = rememberInfiniteTransition(label = "bullet")
    // translate 0 → -maxScroll where maxScroll ~= text.length * 12 dp
    val scrollLen = text.length * 12f
    // The distance treats each character as roughly 12.dp wide to match the 12.sp font. For
    // example, a 100-character string scrolls 1200.dp in 28 s, about 43 dp per second. The jump
    // back to 0 at each restart is seamless only when this distance matches the real width of one
    // padded copy.
    val offset by infinite.animateFloat(
        initialValue = 0f,
        targetValue = -scrollLen,
        animationSpec = infiniteRepeatable(
            animation = tween(28000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart
        ),
        label = "bulletOffset"
    )
    // The background is applied before the padding, so the tint fills all 28.dp. clipToBounds
    // comes after the padding, which hides the text outside the 14.dp inner band and past both
    // sides.
    Box(modifier = Modifier
        .fillMaxWidth()
        .height(28.dp)
        .background(Brush.horizontalGradient(listOf(
            DreamPink.copy(alpha = 0.12f), DreamPurple.copy(alpha = 0.12f)
        )))
        .padding(vertical = 7.dp)
        .clipToBounds()
    ) {
        // The Row is shifted by the animated value, converted straight from Float to dp. A
        // negative offset moves the text left.
        Row(
            modifier = Modifier
                .offset(x = offset.dp),
            verticalAlignment = Alignment.Top
        ) {
            // softWrap false and one line let the Row grow wider than the strip instead of
            // wrapping, which the horizontal scroll depends on. The trailing spaces in the string
            // leave a gap between the two copies.
            Text(text, color = DreamText, fontSize = 12.sp, softWrap = false,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 4.dp))
            // The second copy follows the first, so as the first slides out to the left the strip
            // is still filled until the animation restarts.
            Text(text, color = DreamText, fontSize = 12.sp, softWrap = false,
                maxLines = 1,
                modifier = Modifier.padding(horizontal = 4.dp))
        }
    }
}
