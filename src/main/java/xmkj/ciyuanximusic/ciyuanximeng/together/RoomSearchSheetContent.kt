package xmkj.ciyuanximusic.ciyuanximeng.together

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

private val DreamPinkLight = Color(0xFFFFE3EA)

/**
 * 房间内搜歌面板：搜索栏、音源切换条、结果列表（每首歌可加入房间）。
 */
internal class RoomSearchSheetContent(
    private val scope: CoroutineScope,
    private val onDismiss: () -> Unit,
    private val keyword: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val currentSource: MutableState<MusicSourceService.SourceType>,
    private val songs: MutableState<List<MusicSourceService.Song>>,
    private val toast: MutableState<String?>,
    private val roomId: String,
    private val addingIds: SnapshotStateList<String>,
    private val myCid: String,
) : @Composable () -> Unit {
    /**
     * All state is hoisted and passed in. The sheet only reads it and writes it back, so the
     * caller keeps the keyword, source, results and pending ids between openings.
     */
    @Composable override fun invoke() {
                Column(
                    modifier = Modifier.fillMaxWidth().navigationBarsPadding()
                ) {
                    // 搜索栏
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .statusBarsPadding()
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        BasicTextField(
                            value = keyword.value,
                            onValueChange = { keyword.value = it },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = DreamText, fontSize = 14.sp),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                            keyboardActions = KeyboardActions(onSearch = {
                                doSearch(scope, keyword, searching, currentSource, songs, toast)
                            }),
                            singleLine = true,
                            decorationBox = { innerTextField ->
                                Row(
                                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp))
                                        .background(DreamCard).padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // The placeholder depends on the shared keyword state, not on
                                    // focus. It is drawn before innerTextField, so typed text lays
                                    // over it.
                                    if (keyword.value.isEmpty()) {
                                        Text("搜索歌曲…", color = DreamTextLight, fontSize = 14.sp)
                                    }
                                    innerTextField()
                                }
                            },
                        )
                        Spacer(Modifier.width(8.dp))
                        // The close button only calls onDismiss. It does not clear the keyword or
                        // results itself.
                        Box(
                            modifier = Modifier.size(32.dp)
                                .clip(CircleShape)
                                .background(DreamCard)
                                .clickable(onClick = onDismiss),
                            contentAlignment = Alignment.Center
                        ) { Text("×", color = DreamTextLight, fontSize = 18.sp) }
                    }
                    // 音源切换条；切换后若已有关键词则立即重新搜索
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // There is one chip for each SourceType constant, in declaration order.
                        // The highlighted one is the chip equal to currentSource.
                        MusicSourceService.SourceType.values().forEach { type ->
                            val selected = type == currentSource.value
                            Surface(
                                modifier = Modifier.clickable {
                                    currentSource.value = type
                                    // The source always changes, but a new search only starts when
                                    // the keyword has non-space text. Otherwise the old results
                                    // stay on screen until the next search.
                                    if (keyword.value.isNotBlank()) doSearch(scope, keyword, searching, currentSource, songs, toast)
                                },
                                shape = RoundedCornerShape(14.dp),
                                color = if (selected) DreamPink else DreamCard
                            ) {
                                Text(
                                    type.tag,
                                    color = if (selected) Color.White else DreamTextLight,
                                    fontSize = 11.sp,
                                    modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                                )
                            }
                        }
                    }
                    // 结果区：加载中 / 空状态 / 结果列表
                    Box(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // The order of the checks matters. While a search is running, the spinner
                        // replaces any old results, and the empty message only shows once
                        // searching is false.
                        when {
                            searching.value -> Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally
                                ) {
                                    CircularProgressIndicator(
                                        color = DreamPink,
                                        strokeWidth = 2.dp,
                                        modifier = Modifier.size(24.dp)
                                    )
                                    Spacer(Modifier.height(8.dp))
                                    Text("搜索中…", color = DreamTextLight, fontSize = 12.sp)
                                }
                            }
                            songs.value.isEmpty() -> Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                // An empty keyword gets the prompt, and any other keyword gets "no
                                // results". A keyword of only spaces counts as not empty here, so
                                // it shows "no results".
                                Text(
                                    if (keyword.value.isEmpty()) "输入关键词搜索歌曲~" else "暂无结果",
                                    color = DreamTextLight, fontSize = 13.sp
                                )
                            }
                            else -> LazyColumn(
                                modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp),
                                contentPadding = PaddingValues(vertical = 8.dp),
                                verticalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // The list key adds hash and source to id, so the same id from two
                                // sources stays a separate item.
                                items(songs.value, key = { it.id + it.hash + it.source }) { song ->
                                    val adding = song.let { "${it.id}_${it.source}" } in addingIds
                                    Row(
                                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                            .background(DreamCard).padding(10.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        AsyncImage(
                                            model = song.coverUrl,
                                            contentDescription = null,
                                            modifier = Modifier.size(44.dp).clip(RoundedCornerShape(4.dp))
                                                .background(DreamPinkLight)
                                        )
                                        Spacer(Modifier.width(10.dp))
                                        Column(Modifier.weight(1f)) {
                                            Text(
                                                song.name, color = DreamText, fontSize = 14.sp,
                                                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis
                                            )
                                            Text(
                                                song.artist, color = DreamTextLight, fontSize = 11.sp,
                                                maxLines = 1, overflow = TextOverflow.Ellipsis
                                            )
                                        }
                                        Spacer(Modifier.width(8.dp))
                                        Box(
                                            modifier = Modifier.size(32.dp)
                                                .clip(CircleShape)
                                                .background(if (adding) DreamCard else DreamPink)
                                                .clickable(enabled = !adding) {
                                                    // The id goes into addingIds before any work starts,
                                                    // so the next recomposition disables this button and
                                                    // shows "…", which blocks a second tap from adding
                                                    // the same song twice. Every path below takes it out
                                                    // again.
                                                    addingIds.add("${song.id}_${song.source}")
                                                    val s = Song.fromSearchResult(song)
                                                    if (s != null) {
                                                        // The request runs in the scope passed in from
                                                        // outside, not in this list item, so it can finish
                                                        // after the item scrolls out of view.
                                                        scope.launch {
                                                            try {
                                                                val r = TogetherApi.contribute(roomId, s, myCid)
                                                                // A failed reply with no message falls back to the
                                                                // generic failure text.
                                                                toast.value = if (r.ok) "加入点歌「${s.songName}」" else (r.message ?: "加歌失败")
                                                            } catch (e: Exception) {
                                                                toast.value = "加歌失败：${e.message}"
                                                            } finally {
                                                                // This sits in finally, so the pending mark clears
                                                                // after success, a failed reply or an exception.
                                                                // Otherwise the button would stay disabled.
                                                                addingIds.remove("${song.id}_${song.source}")
                                                            }
                                                        }
                                                    } else {
                                                        // When fromSearchResult gives null, nothing is sent
                                                        // and no toast appears. The button simply becomes
                                                        // active again.
                                                        addingIds.remove("${song.id}_${song.source}")
                                                    }
                                                },
                                            contentAlignment = Alignment.Center
                                        ) {
                                            Text(if (adding) "…" else "+", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
    }
}
