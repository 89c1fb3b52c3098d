/*
 * Runs account settings as one screen with sub-pages shown in place. A remembered string picks the
 * page, and the title, the back button, BackHandler and the list body all switch on it. Every
 * page's fields are remembered here at the top, so text typed on one page is still there after
 * going back to the menu and reopening that page. Image picks from either launcher go through one
 * local helper. It copies the content into the cache, marks an upload in progress, and hands the
 * path to the avatar or background upload routine in a coroutine. The buttons, entry card, info
 * row and slider below are the pieces the sub-pages draw with.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx
import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterQuotaManager
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

@Composable
fun AccountSecurityScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // "" is the menu; the entries switch to "username", "signature", "avatar", "password" or "info"
    val currentPage = remember { mutableStateOf("") }
    // Remembered once, so the same lambda instance is handed to every page, the top-bar back
    // button and BackHandler.
    val toMenu = remember { { currentPage.value = "" } }
    // Seeded from UserSession only on first composition. Session changes made elsewhere while this
    // screen stays open do not reach these fields.
    val username = remember { mutableStateOf(UserSession.username) }
    val usernameStatus = remember { mutableStateOf("") }
    val signature = remember { mutableStateOf(UserSession.signature) }
    val saving = remember { mutableStateOf(false) }
    val oldPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }
    val errorMsg = remember { mutableStateOf("") }
    val avatarUrl = remember { mutableStateOf(UserSession.avatarUrl) }
    val backgroundUrl = remember { mutableStateOf(UserSession.backgroundUrl) }
    val uploading = remember { mutableStateOf(false) }
    val uploadType = remember { mutableStateOf("") }
    // Avatar and background each keep their own marker, and only the background one is nullable.
    // The single uploading flag is shared by both images.
    val backgroundUploadType = remember { mutableStateOf<String?>("") }

    // Receives the result of either picker. A null Uri, as when the picker is cancelled, or a
    // failed copy returns before any state changes, so no progress state is left set.
    fun picked(type: String, uri: Uri?) {
        val path = uri?.let { copyToCache(context, it, type) } ?: return
        uploading.value = true
        // Sets only the marker that is passed to that image's AvatarBackgroundItem below.
        if (type == "avatar") uploadType.value = type else backgroundUploadType.value = type
        scope.launch {
            if (type == "avatar") handleAvatarUpload(context, UserSession.isAdmin, path, UserSession.role, uploading, uploadType, avatarUrl)
            else applyBackgroundUpload(context, UserSession.isAdmin, path, UserSession.role, uploading, backgroundUploadType, backgroundUrl)
            // Runs after the upload routine returns, whatever the outcome, since no result from
            // the routine is checked here.
            UserSession.notifyDataChanged()
        }
    }
    // GetContent yields a content Uri or null; each launcher feeds picked with its own fixed type
    // string.
    val avatarLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked("avatar", it) }
    val backgroundLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { picked("background", it) }

    // Enabled only on a sub-page, so on the menu this handler does not consume the back press.
    BackHandler(enabled = currentPage.value.isNotEmpty()) { toMenu() }

    Column(modifier = Modifier.fillMaxSize().background(LightBg).statusBarsPadding()) {
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Matches the BackHandler: on the menu this button leaves the screen, and on a
            // sub-page it returns to the menu.
            Box(
                modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp))
                    .clickable { if (currentPage.value.isEmpty()) onBack() else toMenu() },
                contentAlignment = Alignment.Center
            ) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp), tint = LightTextPrimary) }
            Text(
                when (currentPage.value) {
                    "username" -> "修改用户名"; "signature" -> "修改个性签名"; "avatar" -> "头像与背景"
                    "password" -> "修改密码"; "info" -> "账号信息"; else -> "账号与安全"
                },
                color = LightTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold
            )
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Each branch adds its own items. Any value not named here, including "", falls
            // through to the menu.
            when (currentPage.value) {
                "username" -> {
                    item { with(UsernameItemContent(scope, username, usernameStatus)) { invoke() } }
                    // The username save also receives the current signature value, and the
                    // signature save below receives the username. Each save is therefore handed
                    // both fields, not only the one being edited.
                    item { SaveUsernameItem(scope, signature.value, context, toMenu, saving, username) }
                }
                "signature" -> {
                    item { SignatureField(signature) }
                    item { SignatureSaveButton(scope, username.value, context, toMenu, saving, signature) }
                }
                "avatar" -> {
                    // The same composable serves both images. Each gets its own launcher, URL
                    // state and marker, but both share the uploading flag.
                    item { AvatarBackgroundItem(avatarLauncher, avatarUrl, uploading, uploadType) }
                    item { AvatarBackgroundItem(backgroundLauncher, backgroundUrl, uploading, backgroundUploadType) }
                    item { with(AvatarBlurItem(context)) { Content() } }
                }
                "password" -> {
                    item { ChangePasswordItem(oldPassword, newPassword, confirmPassword, errorMsg) }
                    // SaveButtonItem returns a function, which is called at once with this item's
                    // scope.
                    item { SaveButtonItem(scope, context, toMenu, saving, oldPassword, newPassword, confirmPassword, errorMsg)(this) }
                }
                "info" -> item {
                    // Any role other than super_admin or admin, including an empty one, is shown
                    // as a normal user. The status text and its color both follow isStatusEnabled.
                    val role = UserSession.role
                    with(AccountInfoContent(
                        UserSession.ciyuanxiId,
                        if (role == "super_admin") "超级管理员" else if (role == "admin") "管理员" else "普通用户",
                        if (UserSession.isStatusEnabled) "正常" else "已停用",
                        if (UserSession.isStatusEnabled) LightTextPrimary else AccentRed
                    )) { invoke() }
                }
                else -> {
                    item { with(AccountSecurityEntries(currentPage)) { invoke() } }
                    item {
                        // The steps run in order: log out of the session, tell the quota manager,
                        // then leave the screen.
                        DreamButton("退出登录", enabled = true) {
                            UserSession.logout()
                            MasterQuotaManager.onLogout()
                            onBack()
                        }
                    }
                }
            }
        }
    }
}

/** The picked image copied into the app's cache, as the upload reads a file path. */
private fun copyToCache(context: Context, uri: Uri, type: String): String? = try {
    val file = File(context.cacheDir, "${type}_${System.currentTimeMillis()}.jpg")
    context.contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } }
    file.absolutePath
} catch (_: Exception) { null }

/** Asks the server whether the typed name is free, excluding this account. */
internal suspend fun checkUsername(usernameStatus: MutableState<String>, username: MutableState<String>) {
    // The name is trimmed before the check. On success the status reads 可用; on failure the
    // server's message becomes the status text.
    val result = withContext(Dispatchers.IO) { AuthApi.checkUsername(username.value.trim(), UserSession.ciyuanxiId) }
    usernameStatus.value = if (result.success) "可用" else result.msg
}

/**
 * When disabled, the gradient uses one muted color at both ends and so draws flat, and clicks are
 * ignored. isLoading swaps the label for a spinner but does not disable clicks; only enabled does
 * that.
 */
@Composable
internal fun DreamButton(text: String, enabled: Boolean, isLoading: Boolean = false, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().height(46.dp).clip(RoundedCornerShape(14.dp))
            .background(if (enabled) Brush.horizontalGradient(listOf(LightAccent, AccentGold)) else Brush.horizontalGradient(listOf(LightTextMuted, LightTextMuted)))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * A divider is drawn before every entry except the first, so n entries get n−1 dividers; three
 * entries show two lines.
 */
@Composable
internal fun EntryCard(entries: List<EntryItem>) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp))
    ) {
        entries.forEachIndexed { i, e ->
            if (i > 0) HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = LightBorder)
            Row(
                modifier = Modifier.fillMaxWidth().clickable(onClick = e.onClick).padding(horizontal = 16.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(e.icon, null, modifier = Modifier.size(22.dp), tint = LightAccent)
                Spacer(Modifier.width(12.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(e.title, color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    Text(e.subtitle, color = LightTextSecondary, fontSize = 11.sp)
                }
                Icon(IconsEx.ArrowRight(), null, modifier = Modifier.size(18.dp), tint = LightTextMuted)
            }
        }
    }
}

@Composable
internal fun InfoRow(label: String, value: String, valueColor: Color = LightTextPrimary) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp)) {
        Text(label, color = LightTextSecondary, fontSize = 14.sp, modifier = Modifier.weight(1f))
        Text(value, color = valueColor, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * The value is held by the caller. onBlurChange must write it back for the thumb to move, and
 * onValueChangeFinished fires once a drag or tap ends.
 */
@Composable
internal fun DreamBlurSlider(
    blur: Float,
    onBlurChange: (Float) -> Unit,
    onValueChangeFinished: () -> Unit,
    valueRange: ClosedFloatingPointRange<Float>
) {
    Slider(
        value = blur,
        onValueChange = onBlurChange,
        valueRange = valueRange,
        onValueChangeFinished = onValueChangeFinished,
        colors = SliderDefaults.colors(thumbColor = LightAccent, activeTrackColor = LightAccent, inactiveTrackColor = LightBorder)
    )
}
