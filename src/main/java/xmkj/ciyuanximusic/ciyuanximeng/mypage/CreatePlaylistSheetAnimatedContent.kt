/*
 * Renders the body of a bottom sheet for creating a playlist and starts creation when its button
 * is tapped. Every piece of form state lives in MutableState holders owned by the caller, so this
 * code only reads and writes them and recomposes when they change. Input flows from the two type
 * cards, the name and description fields and the cover picker into those holders. The create
 * button then hands the holders themselves to createPlaylistFromSheet in a coroutine on the
 * supplied scope. A type must be chosen before creation, and once chosen the cards refuse to
 * change it.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.IconsEx

/**
 * Keeps no state of its own: each constructor value is either a collaborator (launcher, context,
 * scope, callback) or a shared MutableState whose lifetime and resetting belong to the caller.
 * playlistType uses the empty string for "not chosen" and the literals "local" and "cloud" once
 * chosen. If it holds any other non-empty value, both cards render unselected and a tap on either
 * card only shows the toast.
 */
class CreatePlaylistSheetAnimatedContent(
    private val imagePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val onCreated: () -> Unit,
    private val playlistType: MutableState<String>,
    private val name: MutableState<String>,
    private val description: MutableState<String>,
    private val coverUri: MutableState<Uri?>,
    private val saving: MutableState<Boolean>,
    private val coverLocalPath: MutableState<String>,
) {
    /**
     * As an operator invoke, an instance can be called like a composable function, for example
     * content(scope), from inside animated sheet content. Every recomposition rereads all the
     * holders, so the layout below follows directly from their current values.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
                        // Both flags compare against fixed literals, so at most one can be true,
                        // and both are false while the type is still empty.
                        val isLocal = playlistType.value == "local"
                        val isCloud = playlistType.value == "cloud"
                        // 卡片内容宽度占满 Sheet
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                                .background(DreamWhite)
                                // 拦截点击
                                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) { /* consume */ }
                                .padding(horizontal = 20.dp, vertical = 18.dp),
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // 顶部拖把指示
                            Box(
                                modifier = Modifier
                                    .width(36.dp)
                                    .height(4.dp)
                                    .clip(RoundedCornerShape(2.dp))
                                    .background(DreamBorder)
                                    .align(Alignment.CenterHorizontally)
                            )
                            Spacer(modifier = Modifier.height(12.dp))
                            Text(
                                text = "新建歌单",
                                color = DreamText,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                modifier = Modifier.align(Alignment.CenterHorizontally)
                            )

                            Spacer(modifier = Modifier.height(16.dp))
                            // This label and the cards below are the only place in the sheet where
                            // the type is set.
                            Text(text = "歌单类型", color = DreamTextLight, fontSize = 13.sp)
                            Spacer(modifier = Modifier.height(8.dp))

                            // Each card takes weight(1f), so the two split the row's width equally
                            // after the 10 dp gap.
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // 本地歌单卡片
                                val localScale by animateFloatAsState(
                                    targetValue = if (isLocal) 1f else 0.97f,
                                    animationSpec = spring(
                                        stiffness = Spring.StiffnessMediumLow
                                    ),
                                    label = "localScale"
                                )
                                // The selected card gets a translucent pink-to-purple gradient.
                                // The unselected branch builds a gradient from two identical
                                // DreamCard stops, which draws as a flat fill while keeping both
                                // branches of type Brush.
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(
                                            if (isLocal) Brush.linearGradient(listOf(DreamPink.copy(alpha = 0.15f), DreamPurple.copy(alpha = 0.15f)))
                                            else Brush.linearGradient(listOf(DreamCard, DreamCard))
                                        )
                                        .clickable {
                                            // The type is write-once from this sheet: a tap stores
                                            // "local" only while the value is empty. Example:
                                            // empty, tap local, the value becomes "local"; a later
                                            // tap on the cloud card hits its toast branch and the
                                            // value stays "local". Tapping the card that is
                                            // already selected falls through both branches and
                                            // does nothing.
                                            if (playlistType.value.isEmpty()) playlistType.value = "local"
                                            else if (playlistType.value != "local") {
                                                // The toast only explains the refusal; nothing in
                                                // this branch changes any state.
                                                Toast.makeText(context, "选择完歌单类型之后不能切换", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                        .padding(horizontal = 10.dp, vertical = 14.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // The column wraps its content, so the icon and texts are
                                    // centered against one another, while the group as a whole
                                    // sits at the card's top-start because of contentAlignment.
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Icon(
                                            painter = IconsEx.Smartphone(),
                                            contentDescription = null,
                                            modifier = Modifier.size(28.dp),
                                            tint = if (isLocal) DreamPink else DreamTextLight
                                        )
                                        Spacer(modifier = Modifier.height(6.dp))
                                        Text(
                                            text = "本地歌单",
                                            color = if (isLocal) DreamText else DreamTextLight,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                        Text(
                                            text = "仅本机可见",
                                            color = DreamTextMuted,
                                            fontSize = 10.sp
                                        )
                                    }
                                }

                                // 云端歌单卡片
                                Box(
                                    modifier = Modifier
                                        .weight(1f)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(
                                            if (isCloud) Brush.linearGradient(listOf(DreamBlue.copy(alpha = 0.15f), DreamPurple.copy(alpha = 0.15f)))
                                            else Brush.linearGradient(listOf(DreamCard, DreamCard))
                                        )
                                        .clickable {
                                            // Same write-once rule as the local card, with "cloud"
                                            // as the value stored from empty.
                                            if (playlistType.value.isEmpty()) playlistType.value = "cloud"
                                            else if (playlistType.value != "cloud") {
                                                // As on the other card, this branch only informs the
                                                // user and leaves playlistType untouched.
                                                Toast.makeText(context, "选择完歌单类型之后不能切换", Toast.LENGTH_SHORT).show()
                                            }
                                        }
                                        .padding(horizontal = 10.dp, vertical = 14.dp),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Icon(
                                            painter = IconsEx.Cloud(),
                                            contentDescription = null,
                                            modifier = Modifier.size(28.dp),
                                            tint = if (isCloud) DreamBlue else DreamTextLight
                                        )
                                        Spacer(modifier = Modifier.height(6.dp))
                                        Text(
                                            text = "云端歌单",
                                            color = if (isCloud) DreamText else DreamTextLight,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Medium
                                        )
                                        Text(
                                            text = "多端同步",
                                            color = DreamTextMuted,
                                            fontSize = 10.sp
                                        )
                                    }
                                }
                            }

                            // The warning appears as soon as any type is stored and stays until
                            // the caller clears playlistType, matching the lock that the card
                            // clicks enforce.
                            if (playlistType.value.isNotEmpty()) {
                                Spacer(modifier = Modifier.height(6.dp))
                                Text(
                                    text = "选择完歌单类型之后不能切换",
                                    color = DreamDanger,
                                    fontSize = 11.sp,
                                    modifier = Modifier.align(Alignment.CenterHorizontally)
                                )
                            }

                            // The name field drops any edit that would make the text longer than
                            // 50 characters instead of truncating it. Pasting 60 characters into
                            // an empty field therefore leaves it empty. The length counts UTF-16
                            // code units, so a character outside the Basic Multilingual Plane
                            // counts as two.
                            Spacer(modifier = Modifier.height(16.dp))
                            // 歌单名称
                            OutlinedTextField(
                                value = name.value,
                                onValueChange = { if (it.length <= 50) name.value = it },
                                label = { Text("歌单名称") },
                                placeholder = { Text("请输入歌单名称") },
                                singleLine = true,
                                shape = RoundedCornerShape(12.dp),
                                modifier = Modifier.fillMaxWidth(),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = DreamPink,
                                    unfocusedBorderColor = DreamBorder,
                                    cursorColor = DreamPink,
                                    focusedLabelColor = DreamPink
                                )
                            )
                            // The description follows the same all-or-nothing rule, with a
                            // 200-character limit. It is optional: neither canCreate nor the click
                            // handler looks at it.
                            Spacer(modifier = Modifier.height(12.dp))
                            // 歌单描述
                            OutlinedTextField(
                                value = description.value,
                                onValueChange = { if (it.length <= 200) description.value = it },
                                label = { Text("歌单描述（选填）") },
                                placeholder = { Text("写点什么…") },
                                singleLine = false,
                                shape = RoundedCornerShape(12.dp),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(96.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = DreamPink,
                                    unfocusedBorderColor = DreamBorder,
                                    cursorColor = DreamPink,
                                    focusedLabelColor = DreamPink
                                )
                            )
                            // The cover is optional as well; nothing in the create path here
                            // checks whether one was picked.
                            Spacer(modifier = Modifier.height(12.dp))
                            // 歌单封面（单选）
                            Text(text = "歌单封面", color = DreamTextLight, fontSize = 13.sp)
                            Spacer(modifier = Modifier.height(8.dp))
                            // Tapping launches the picker with an image MIME pattern. The picked
                            // Uri comes back through the callback given when the launcher was
                            // registered, not through this class, so this box only reads coverUri
                            // to show the preview.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(120.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(DreamCard)
                                    .clickable { imagePicker.launch("image/*") }
                                    .padding(8.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The preview reads coverUri, while the create call below is
                                // passed coverLocalPath. Both holders are filled outside this
                                // class.
                                if (coverUri.value != null) {
                                    // Crop scaling fills the fixed 120 dp box. An image that is
                                    // not square loses its edges, which is why the placeholder
                                    // suggests a 1:1 ratio.
                                    AsyncImage(
                                        model = coverUri.value,
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    // This placeholder shows only while coverUri is null, so it
                                    // disappears once a Uri has been stored.
                                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                        Icon(
                                            painter = IconsEx.Image(),
                                            contentDescription = null,
                                            modifier = Modifier.size(32.dp),
                                            tint = DreamTextMuted
                                        )
                                        Spacer(modifier = Modifier.height(6.dp))
                                        Text(
                                            text = "点击选择封面",
                                            color = DreamTextMuted,
                                            fontSize = 12.sp
                                        )
                                        Text(
                                            text = "建议 1:1 比例",
                                            color = DreamTextMuted,
                                            fontSize = 10.sp
                                        )
                                    }
                                }
                            }

                            Spacer(modifier = Modifier.height(20.dp))
                            // All three conditions must hold. Example: type "local" with name "
                            // " gives isNotBlank false, so the button is disabled. A name made
                            // only of whitespace counts as missing.
                            val canCreate = !saving.value && playlistType.value.isNotEmpty() && name.value.isNotBlank()
                            // The gradient is drawn the same way whether or not the button is
                            // enabled. The hint text below is what signals a disabled button.
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(46.dp)
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Brush.linearGradient(listOf(DreamPink, DreamPurple)))
                                    .clickable(enabled = canCreate) {
                                        // These guards repeat what canCreate already encodes,
                                        // because clickable(enabled = canCreate) uses the value
                                        // from the last composition. The saving check stops a
                                        // second tap that lands after saving was set but before
                                        // the button recomposes as disabled.
                                        if (saving.value) return@clickable
                                        // The type and name checks report through a toast and
                                        // leave saving false, so the user can correct the form and
                                        // tap again.
                                        if (playlistType.value.isEmpty()) {
                                            Toast.makeText(context, "请选择歌单类型", Toast.LENGTH_SHORT).show(); return@clickable
                                        }
                                        if (name.value.isBlank()) {
                                            Toast.makeText(context, "请输入歌单名称", Toast.LENGTH_SHORT).show(); return@clickable
                                        }
                                        // saving is set synchronously, before the coroutine is
                                        // launched. The next recomposition then disables the
                                        // button and swaps in the spinner, and any tap in between
                                        // returns at the saving check above.
                                        saving.value = true
                                        // The coroutine's lifetime is tied to whoever owns scope.
                                        // The function receives the state holders rather than
                                        // their current values, so it can both read the form and
                                        // clear saving through the same objects that drive this
                                        // UI.
                                        scope.launch {
                                            // The form values are read inside the coroutine, when
                                            // it runs, not captured at tap time. The text fields
                                            // remain editable while saving.
                                            // saving is cleared whether or not creation succeeded.
                                            // onCreated runs only on success. On failure the sheet
                                            // stays open with the user's input intact, so they can
                                            // retry.
                                            createPlaylistFromSheet(playlistType, name, description, coverLocalPath, context, onCreated, saving)
                                        }
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // The spinner replaces the label for as long as saving is true.
                                // The box's fixed 46 dp height keeps the swap from shifting the
                                // layout.
                                if (saving.value) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(20.dp),
                                        color = Color.White,
                                        strokeWidth = 2.dp
                                    )
                                } else {
                                    Text(
                                        text = "创建新歌单",
                                        color = Color.White,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                            // The hint covers the same missing-input conditions that disable the
                            // button, but not the saving state, so it stays hidden while a valid
                            // form is being saved.
                            if (playlistType.value.isEmpty() || name.value.isBlank()) {
                                Spacer(modifier = Modifier.height(6.dp))
                                Text(
                                    text = "请先选择类型并填写名称",
                                    color = DreamTextMuted,
                                    fontSize = 11.sp,
                                    modifier = Modifier.align(Alignment.CenterHorizontally)
                                )
                            }
                            // Bottom padding below the last element, so the hint or button does
                            // not sit flush against the sheet's edge.
                            Spacer(modifier = Modifier.height(8.dp))
                        }
    }
}
