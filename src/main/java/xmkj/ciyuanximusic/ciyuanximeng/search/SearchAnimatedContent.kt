/*
 * Draws a compact search bar whose text, search flags and results live in MutableState holders
 * passed in from outside, so this class reads and writes shared state but owns none of it. Content
 * lays out a pill-shaped input with a search icon, a hint, a clear icon and a separate search
 * button. Typing, focus changes and clearing write searchQuery, hasSearched, songs and
 * isSearchFieldFocused directly. The keyboard Search action and the button both pass every holder
 * plus the current query to doSearch. isSearchFieldFocused records whether the panel over a result
 * list should be open.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.ScreenInfo

/**
 * The holders are kept by reference, so writes made here reach every composable that reads the
 * same holders. Reading .value inside Content makes it recompose when those values change.
 */
class SearchAnimatedContent(
    private val screenInfo: ScreenInfo,
    private val context: Context,
    private val scope: CoroutineScope,
    private val audioPermission: String,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val keyboardController: SoftwareKeyboardController?,
    private val searchQuery: MutableState<String>,
    private val hasSearched: MutableState<Boolean>,
    private val showHistory: MutableState<Boolean>,
    private val tips: MutableState<List<String>>,
    private val isSearchingSongs: MutableState<Boolean>,
    private val currentPage: MutableState<Int>,
    private val searchHistory: MutableState<List<String>>,
    private val sourceEnabled: MutableState<Boolean>,
    private val isLocalMode: MutableState<Boolean>,
    private val songs: MutableState<List<MusicSourceService.Song>>,
    private val totalCount: MutableState<Int>,
    private val isEnd: MutableState<Boolean>,
    private val currentSource: MutableState<MusicSourceService.SourceType>,
    private val isSearchFieldFocused: MutableState<Boolean>
) {
    @Composable
    fun Content(animatedVisibilityScope: AnimatedVisibilityScope) {
                    // Vertical padding drops from 8dp to 4dp when screenInfo reports landscape.
                    // The inner row is 38dp tall with a 19dp corner radius, half its height, which
                    // gives it fully round ends. Its weight(1f) gives it all the width the "搜索"
                    // button leaves free.
                    Row(
                        modifier = Modifier.fillMaxWidth().background(DreamWhite)
                            .padding(horizontal = 12.dp, vertical = if (screenInfo.isLandscape) 4.dp else 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // 迷你搜索框
                        Row(
                            modifier = Modifier.weight(1f).height(38.dp).shadow(elevation = 1.dp, shape = RoundedCornerShape(19.dp), ambientColor = Color(0xFFE8E8F0), spotColor = Color(0xFFE8E8F0))
                                .clip(RoundedCornerShape(19.dp)).background(DreamCard)
                                .padding(horizontal = 14.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Icon(Icons.Filled.Search, null, Modifier.size(16.dp), tint = DreamTextLight)
                            Spacer(modifier = Modifier.width(8.dp))
                            // The Box stacks the hint under the text field so both sit in the same
                            // spot, and weight(1f) stretches the field between the icons.
                            Box(modifier = Modifier.weight(1f)) {
                                // The hint shows only while the query is empty and no search has
                                // run. After a search, deleting the text by hand leaves no hint
                                // until hasSearched is reset, for example by the clear icon.
                                if (searchQuery.value.isEmpty() && !hasSearched.value) { Text("综合", color = DreamText, fontSize = 13.sp) }
                                // Every keystroke goes straight into searchQuery, so that holder
                                // alone controls the field. On focus gain the panel opens only if
                                // a search has run and the query is not blank; a query of only
                                // spaces keeps it closed. Losing focus always closes it. The IME
                                // Search action searches, closes the panel and hides the keyboard
                                // when a controller exists.
                                BasicTextField(value = searchQuery.value, onValueChange = { newValue -> 
                                    searchQuery.value = newValue
                                    // 在显示结果界面输入时打开面板
                                    if (hasSearched.value) {
                                        // This only ever sets true, so typing after a search
                                        // reopens a panel that the focus handler closed for a
                                        // blank query.
                                        isSearchFieldFocused.value = true
                                    }
                                },
                                    modifier = Modifier.onFocusChanged { focusState ->
                                        // 点击搜索框进入编辑态 -> 打开弹窗（仅在显示结果界面）
                                        if (focusState.isFocused) {
                                            // 有输入时打开弹窗
                                            isSearchFieldFocused.value = hasSearched.value && searchQuery.value.isNotBlank()
                                        } else {
                                            // 失去焦点 -> 收起弹窗
                                            isSearchFieldFocused.value = false
                                        }
                                    },
                                    textStyle = TextStyle(color = DreamText, fontSize = 13.sp),
                                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                                    keyboardActions = KeyboardActions(onSearch = { doSearch(context, scope, searchQuery, hasSearched, showHistory, tips, isSearchingSongs, currentPage, searchHistory, sourceEnabled, isLocalMode, audioPermission, permissionLauncher, songs, totalCount, isEnd, currentSource, searchQuery.value); isSearchFieldFocused.value = false; keyboardController?.hide() }), singleLine = true)
                            }
                            // The icon appears only when there is text. Tapping it empties the
                            // query and the song list and clears hasSearched so the hint returns.
                            // It leaves totalCount, currentPage and isEnd unchanged.
                            if (searchQuery.value.isNotEmpty()) { Spacer(modifier = Modifier.width(4.dp)); Icon(Icons.Filled.Close, "清除", Modifier.size(16.dp).clickable { searchQuery.value = ""; hasSearched.value = false; songs.value = emptyList() }, tint = DreamTextMuted) }
                        }
                        // This calls doSearch exactly as the keyboard action does, passing the
                        // query with no blank check here. Unlike that action, it leaves
                        // isSearchFieldFocused and the keyboard as they are.
                        Text("搜索", modifier = Modifier.padding(start = 12.dp, end = 4.dp).clickable { doSearch(context, scope, searchQuery, hasSearched, showHistory, tips, isSearchingSongs, currentPage, searchHistory, sourceEnabled, isLocalMode, audioPermission, permissionLauncher, songs, totalCount, isEnd, currentSource, searchQuery.value) }, color = DreamText, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
    }
}
