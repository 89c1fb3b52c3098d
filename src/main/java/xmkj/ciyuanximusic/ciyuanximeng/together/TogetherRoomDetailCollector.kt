/*
 * Turns each WebSocket event of one room into writes on Compose state that the room screen owns,
 * so the collector itself keeps no state. Chat, join, leave, system, room-info and settings events
 * append ChatItem rows whose ids come from nextChatId. Song switches and seeks rewrite the
 * playback fields and drive the player. Room-state events update the online count and the caller's
 * role. A closed room shows a toast and then calls onBack. The 1.2 s wait for that is a delay
 * inside emit, so the collecting coroutine handles no further event until onBack has run.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherWebSocketClient.WsEvent

/** Collects room WebSocket events and applies them to the room screen state. */
internal class TogetherRoomDetailCollector(
    private val messages: SnapshotStateList<ChatItem>,
    private val nextChatId: () -> Long,
    private val myCid: String,
    private val context: Context,
    private val roomId: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onBack: () -> Unit,
    private val isScreenActiveState: MutableState<Boolean>,
    private val detailState: MutableState<TogetherApi.RoomDetail?>,
    private val currentSongNameState: MutableState<String>,
    private val currentSongSingerState: MutableState<String>,
    private val currentSongCoverState: MutableState<String>,
    private val currentLyricsState: MutableState<String?>,
    private val currentDurationState: MutableState<Int>,
    private val currentPositionState: MutableState<Int>,
    private val songStartedAtState: MutableState<Long>,
    private val currentSongAddedByNicknameState: MutableState<String?>,
    private val toastState: MutableState<String>,
    private val onlineCountState: MutableState<Int>,
    private val myRoleState: MutableState<String>,
    private val isOwnerState: MutableState<Boolean>,
    private val roomDescriptionState: MutableState<String>,
    private val allowMemberPickSongState: MutableState<Boolean>
) : FlowCollector<WsEvent> {
    /**
     * Handles one event at a time by its subtype; any subtype not listed falls through to the
     * empty else branch and changes nothing.
     */
    override suspend fun emit(event: WsEvent) {
            when (event) {
                is WsEvent.Chat -> {
                    // The caller's own chat messages are appended too; only the notification below
                    // is limited to other people's messages.
                    messages.add(ChatItem(
                        id = nextChatId(),
                        ciyuanxiId = event.ciyuanxiId,
                        nickname = event.nickname,
                        avatarUrl = event.avatarUrl,
                        role = event.role,
                        content = event.content,
                        isSystem = false,
                        ts = event.ts
                    ))
                    // 当前不在房间页：收到他人消息时发系统通知
                    if (event.ciyuanxiId != myCid && !isScreenActiveState.value) {
                        // If the room detail has not loaded yet, the notification uses a fixed
                        // default title.
                        val title = detailState.value?.title ?: "听歌房间"
                        sendRoomMessageNotification(context, title, event.nickname, event.content, roomId)
                    }
                }
                is WsEvent.Join -> {
                    // The caller's own join event adds no row, so the user does not see themselves
                    // entering.
                    if (event.ciyuanxiId != myCid) {
                        messages.add(ChatItem(
                            id = nextChatId(),
                            ciyuanxiId = event.ciyuanxiId,
                            nickname = event.nickname,
                            avatarUrl = event.avatarUrl,
                            role = event.role,
                            content = "进入房间",
                            isSystem = true,
                            ts = event.ts
                        ))
                    }
                }
                is WsEvent.Leave -> {
                    // The caller's own leave event is skipped in the same way as joins.
                    if (event.ciyuanxiId != myCid) {
                        messages.add(ChatItem(
                            id = nextChatId(),
                            ciyuanxiId = event.ciyuanxiId,
                            nickname = event.nickname,
                            avatarUrl = event.avatarUrl,
                            role = event.role,
                            content = "离开房间",
                            isSystem = true,
                            ts = event.ts
                        ))
                    }
                }
                is WsEvent.System -> {
                    // Server system messages carry no sender, so the sender id and avatar are
                    // empty and the role is "system".
                    messages.add(ChatItem(
                        id = nextChatId(),
                        ciyuanxiId = "",
                        nickname = "系统",
                        avatarUrl = "",
                        role = "system",
                        content = event.content,
                        isSystem = true,
                        ts = event.ts
                    ))
                }
                is WsEvent.SwitchSong -> {
                    currentSongNameState.value = event.songName
                    currentSongSingerState.value = event.singer
                    currentSongCoverState.value = event.coverUrl
                    currentLyricsState.value = event.lyrics
                    currentDurationState.value = event.duration
                    currentPositionState.value = event.position
                    // Positions are in seconds. The song's start time is back-computed so that now
                    // minus start equals the position: at now 1000 s and position 30, the start is
                    // 970.
                    songStartedAtState.value = System.currentTimeMillis() / 1000 - event.position
                    currentSongAddedByNicknameState.value = event.addedByNickname
                    messages.add(ChatItem(
                        id = nextChatId(),
                        ciyuanxiId = "",
                        nickname = "切歌",
                        avatarUrl = "",
                        role = "system",
                        content = "${event.operatorNickname} 切歌：${event.songName} - ${event.singer}",
                        isSystem = true,
                        ts = event.ts
                    ))
                    // 直接播放歌曲
                    playRoomSong(scope, toastState, currentPositionState, songStartedAtState,
                        event.songName, event.singer, event.coverUrl,
                        event.songUrl, event.songHash, event.originalId, event.source,
                        event.duration, event.position)
                }
                is WsEvent.Seek -> {
                    // A seek uses the same start-time formula as a song switch, so elapsed time
                    // stays consistent with the new position.
                    currentPositionState.value = event.position
                    songStartedAtState.value = System.currentTimeMillis() / 1000 - event.position
                    // The player takes milliseconds, so 45 s becomes 45000. A player exception is
                    // ignored, and the state above stays updated.
                    try { MusicPlayer.seekTo(event.position * 1000L) } catch (_: Exception) {}
                }
                is WsEvent.RoomState -> {
                    try {
                        // If online_count is missing, the previous count is kept. If the JSON is
                        // malformed, the catch leaves the count unchanged.
                        val roomObj = org.json.JSONObject(event.roomJson)
                        onlineCountState.value = roomObj.optInt("online_count", onlineCountState.value)
                    } catch (_: Exception) {}
                    // An empty role means the event carries no role, so nothing changes. A role of
                    // "owner" only ever sets isOwner to true; this branch never resets it to
                    // false.
                    if (event.myRole.isNotEmpty()) {
                        myRoleState.value = event.myRole
                        if (myRoleState.value == "owner") {
                            isOwnerState.value = true
                        }
                    }
                }
                is WsEvent.RoomInfoUpdate -> {
                    // The detail is refetched in a separate coroutine so emit does not wait on the
                    // network. The "updated" row is therefore added before the fetch finishes. A
                    // failed or unsuccessful fetch keeps the old detail and description.
                    scope.launch {
                        try {
                            val d = TogetherApi.getLiveRoomDetail(roomId, myCid)
                            if (d.success) {
                                detailState.value = d
                                roomDescriptionState.value = d.description
                            }
                        } catch (_: Exception) {}
                    }
                    messages.add(ChatItem(
                        id = nextChatId(),
                        ciyuanxiId = "",
                        nickname = "系统",
                        avatarUrl = "",
                        role = "system",
                        content = "房间信息已更新",
                        isSystem = true,
                        ts = event.ts
                    ))
                }
                is WsEvent.RoomSettingsUpdate -> {
                    // The flag is written first, and the chat row reports the new value.
                    allowMemberPickSongState.value = event.allowMemberPickSong
                    messages.add(ChatItem(
                        id = nextChatId(),
                        ciyuanxiId = "",
                        nickname = "系统",
                        avatarUrl = "",
                        role = "system",
                        content = if (event.allowMemberPickSong) "房主已开启成员点歌" else "房主已关闭成员点歌",
                        isSystem = true,
                        ts = event.ts
                    ))
                }
                // RoomClosed is matched without "is" because it is a single object, not a class
                // with fields.
                WsEvent.RoomClosed -> {
                    toastState.value = "房间已被关闭"
                    // The pause gives the toast time to be seen before the screen is left.
                    delay(1200)
                    onBack()
                }
                else -> {}
        }
    }
}
