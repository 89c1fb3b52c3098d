/*
 * Keeps one shared WebSocket to a chat room server and sends a join frame as soon as the socket
 * opens. Each incoming JSON text frame is turned into a typed WsEvent on messageFlow, and
 * open/closed state is also published as true/false on connectionFlow. connect stores the room and
 * user ids in shared fields that the reconnect thread and sendChat read, and disconnect clears
 * them. Non-1000 closes and all failures schedule a delayed reconnect on a background thread,
 * which goes ahead only if the same ids are still current and nothing is connected.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log

import java.util.concurrent.TimeUnit

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import org.json.JSONObject

/**
 * Together WebSocket 客户端 — 单例，管理聊天室实时通信
 */
object TogetherWebSocketClient {

    /**
     * Built lazily on the first connect and shared by every socket. A read timeout of 0 disables
     * it so an idle room is not dropped, while OkHttp pings every 30 seconds to keep the link
     * alive.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(0, TimeUnit.SECONDS)       // WebSocket 不要读超时
            .pingInterval(30, TimeUnit.SECONDS)     // 心跳间隔
            .build()
    }

    /**
     * Listener callbacks compare against this by identity, so events from a socket that has been
     * replaced or closed are ignored.
     */
    private var webSocket: WebSocket? = null
    /**
     * Volatile because OkHttp callback threads and the reconnect thread write and read it outside
     * the lock.
     */
    @Volatile var isConnected: Boolean = false
        private set
    /**
     * True from connect until onOpen, so a repeated connect for the same pair does not open a
     * second socket during the handshake.
     */
    @Volatile private var isConnecting: Boolean = false
    /**
     * An empty string means no room; the reconnect check and sendChat read it.
     */
    private var currentRoomId: String = ""
    private var currentCiyuanxiId: String = ""

    // 消息事件流
    sealed class WsEvent {
        /**
         * The user fields come from the frame's "user" object; when that object is missing, the
         * strings are empty and role is "member".
         */
        data class Chat(val ciyuanxiId: String, val nickname: String, val avatarUrl: String, val role: String, val content: String, val ts: Long) : WsEvent()
        data class Join(val ciyuanxiId: String, val nickname: String, val avatarUrl: String, val role: String, val ts: Long) : WsEvent()
        data class Leave(val ciyuanxiId: String, val nickname: String, val avatarUrl: String, val role: String, val ts: Long) : WsEvent()
        data class System(val content: String, val ts: Long) : WsEvent()
        data class RoomInfoUpdate(val title: String, val notice: String, val description: String, val coverUrl: String, val ts: Long) : WsEvent()
        data class Song(val msgType: String, val content: String, val songId: Long, val songName: String, val singer: String, val ts: Long) : WsEvent()
        data class Seek(val position: Int, val ts: Long) : WsEvent()
        data class SwitchSong(
            val songName: String, val singer: String, val coverUrl: String,
            val songUrl: String, val lyrics: String, val duration: Int,
            val source: String, val songHash: String, val originalId: String,
            val position: Int, val operatorNickname: String, val operatorRole: String,
            val addedByNickname: String, val ts: Long
        ) : WsEvent()
        data class RoomSettingsUpdate(val allowMemberPickSong: Boolean, val ts: Long) : WsEvent()
        /**
         * roomJson is the raw text of the "room" object, or empty if it is absent; parsing is left
         * to subscribers.
         */
        data class RoomState(val roomJson: String, val myRole: String, val ts: Long) : WsEvent()
        object Connected : WsEvent()
        object Disconnected : WsEvent()
        object RoomClosed : WsEvent()
    }

    /**
     * There is no replay and there are 64 extra slots; tryEmit never suspends, and its result is
     * ignored, so events are lost when no one is subscribed or when slow collectors fill the
     * buffer.
     */
    private val _messageFlow = MutableSharedFlow<WsEvent>(extraBufferCapacity = 64)
    val messageFlow: SharedFlow<WsEvent> = _messageFlow

    private val _connectionFlow = MutableSharedFlow<Boolean>(extraBufferCapacity = 4)
    val connectionFlow: SharedFlow<Boolean> = _connectionFlow

    // ========== 连接 ==========

    @Synchronized
    fun connect(roomId: String, ciyuanxiId: String) {
        // Calling connect again with the same pair while connecting or connected does nothing; any
        // other pair first tears down the current socket.
        if (isConnecting && currentRoomId == roomId && currentCiyuanxiId == ciyuanxiId) return
        if (isConnected && currentRoomId == roomId && currentCiyuanxiId == ciyuanxiId) return
        // disconnect clears the stored ids, so they must be assigned after it.
        disconnect()
        isConnecting = true
        currentRoomId = roomId
        currentCiyuanxiId = ciyuanxiId
        val request = Request.Builder()
            .url("wss://chat-server.example:9501")
            .build()
        // The handshake completes asynchronously and callbacks run on OkHttp threads. The listener
        // captures this call's roomId and ciyuanxiId, so reconnects reuse these values rather than
        // the fields.
        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(ws: WebSocket, response: Response) {
                isConnected = true
                isConnecting = false
                // A successful open resets the backoff, so the next failure waits 1500 ms again.
                reconnectAttempts = 0
                // 发送 join 消息
                val joinMsg = JSONObject()
                    .put("type", "join")
                    .put("room_id", roomId)
                    .put("ciyuanxi_id", ciyuanxiId)
                    .toString()
                // The join frame is queued before Connected is published, so it is the first frame
                // this socket sends.
                ws.send(joinMsg)
                _connectionFlow.tryEmit(true)
                _messageFlow.tryEmit(WsEvent.Connected)
            }

            override fun onMessage(ws: WebSocket, text: String) {
                handleMessage(text)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                // The check runs under the object lock. Once disconnect or a newer connect has
                // replaced the field, a late close from the old socket cannot clear the new
                // connection's state or start a reconnect.
                if (synchronized(this@TogetherWebSocketClient) { webSocket !== ws }) return
                webSocket = null
                // Only code 1000 counts as clean; for example, 1001 or 1011 leads to a reconnect.
                val wasClean = code == 1000
                isConnected = false
                isConnecting = false
                _connectionFlow.tryEmit(false)
                _messageFlow.tryEmit(WsEvent.Disconnected)
                if (!wasClean) {
                    scheduleReconnect(roomId, ciyuanxiId)
                }
            }

            // Handshake errors and network loss always schedule a reconnect, whatever the cause.
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                if (synchronized(this@TogetherWebSocketClient) { webSocket !== ws }) return
                webSocket = null
                isConnected = false
                isConnecting = false
                _connectionFlow.tryEmit(false)
                _messageFlow.tryEmit(WsEvent.Disconnected)
                scheduleReconnect(roomId, ciyuanxiId)
            }
        })
    }

    /**
     * Counts attempts since the last successful open.
     */
    private var reconnectAttempts = 0
    private fun scheduleReconnect(roomId: String, ciyuanxiId: String) {
        // After 10 consecutive attempts without an open, reconnecting stops until connect is
        // called again.
        if (reconnectAttempts >= 10) return
        reconnectAttempts++
        val delay = (reconnectAttempts * 1500L).coerceAtMost(15000L)
        // A separate thread sleeps so the OkHttp callback thread is not blocked.
        Thread {
            try {
                Thread.sleep(delay)
                // double check: only reconnect if still not connected and same room
                if (!isConnected && currentRoomId == roomId && currentCiyuanxiId == ciyuanxiId) {
                    android.util.Log.d("TogetherWsClient", "WS reconnecting attempt $reconnectAttempts")
                    // connect is synchronized, and its guards skip the attempt if the same pair is
                    // already connecting.
                    connect(roomId, ciyuanxiId)
                }
            } catch (e: InterruptedException) {}
        }.start()
    }

    // ========== 消息处理 ==========

    private fun handleMessage(text: String) {
        try {
            val json = JSONObject(text)
            val type = json.optString("type")
            // A missing ts falls back to device time in seconds, because currentTimeMillis is
            // divided by 1000.
            val ts = json.optLong("ts", System.currentTimeMillis() / 1000)

            // Types not listed here, and "pong", produce no event.
            when (type) {
                "pong" -> { /* 心跳，忽略 */ }

                "room_state" -> {
                    val roomJson = json.optJSONObject("room")?.toString() ?: ""
                    val myRole = json.optString("my_role", "member")
                    _messageFlow.tryEmit(WsEvent.RoomState(roomJson, myRole, ts))
                }

                "msg" -> {
                    // A missing msg_type becomes "system", and like any unlisted subtype it is
                    // emitted as a System event carrying the content.
                    val msgType = json.optString("msg_type", "system")
                    val user = json.optJSONObject("user")
                    val content = json.optString("content")
                    when (msgType) {
                        "chat" -> {
                            _messageFlow.tryEmit(WsEvent.Chat(
                                user?.optString("ciyuanxi_id") ?: "",
                                user?.optString("nickname") ?: "",
                                user?.optString("avatar_url") ?: "",
                                user?.optString("role") ?: "member",
                                content, ts
                            ))
                        }
                        "join" -> {
                            _messageFlow.tryEmit(WsEvent.Join(
                                user?.optString("ciyuanxi_id") ?: "",
                                user?.optString("nickname") ?: "",
                                user?.optString("avatar_url") ?: "",
                                user?.optString("role") ?: "member",
                                ts
                            ))
                        }
                        "leave" -> {
                            _messageFlow.tryEmit(WsEvent.Leave(
                                user?.optString("ciyuanxi_id") ?: "",
                                user?.optString("nickname") ?: "",
                                user?.optString("avatar_url") ?: "",
                                user?.optString("role") ?: "member",
                                ts
                            ))
                        }
                        "notice" -> {
                            val extra = json.optJSONObject("extra")
                            _messageFlow.tryEmit(WsEvent.RoomInfoUpdate(
                                extra?.optString("title") ?: "",
                                extra?.optString("notice") ?: "",
                                extra?.optString("description") ?: "",
                                extra?.optString("cover_url") ?: "",
                                ts
                            ))
                        }
                        "song" -> {
                            val extra = json.optJSONObject("extra")
                            // song_id is read from "extra", while the name and singer come from
                            // the nested "extra.song" object.
                            val song = extra?.optJSONObject("song")
                            _messageFlow.tryEmit(WsEvent.Song(
                                msgType, content,
                                extra?.optLong("song_id") ?: 0L,
                                song?.optString("song_name") ?: "",
                                song?.optString("singer") ?: "",
                                ts
                            ))
                        }
                        "room_settings" -> {
                            val extra = json.optJSONObject("extra")
                            // The flag is true only when extra holds the integer 1; a missing
                            // extra or any other value gives false.
                            _messageFlow.tryEmit(WsEvent.RoomSettingsUpdate(
                                allowMemberPickSong = extra?.optInt("allow_member_pick_song") == 1,
                                ts = ts
                            ))
                        }
                        else -> {
                            _messageFlow.tryEmit(WsEvent.System(content, ts))
                        }
                    }
                }

                "seek" -> {
                    val position = json.optInt("position")
                    _messageFlow.tryEmit(WsEvent.Seek(position, ts))
                }

                "switch_song" -> {
                    // A switch_song frame without a song object is dropped; this return exits
                    // handleMessage entirely.
                    val song = json.optJSONObject("song") ?: return
                    val op = json.optJSONObject("operator")
                    _messageFlow.tryEmit(WsEvent.SwitchSong(
                        songName = song.optString("song_name"),
                        singer = song.optString("singer"),
                        coverUrl = song.optString("cover_url"),
                        songUrl = song.optString("song_url"),
                        lyrics = song.optString("lyrics"),
                        duration = song.optInt("duration"),
                        source = song.optString("source"),
                        songHash = song.optString("song_hash"),
                        originalId = song.optString("original_id"),
                        position = song.optInt("position"),
                        operatorNickname = op?.optString("nickname") ?: "",
                        operatorRole = op?.optString("role") ?: "member",
                        addedByNickname = song.optString("added_by_nickname"),
                        ts = ts
                    ))
                }

                "room_closed" -> {
                    _messageFlow.tryEmit(WsEvent.RoomClosed)
                }
            }
        } catch (e: Exception) {
            // A malformed frame is logged with its raw text and dropped, and the connection stays
            // up.
            android.util.Log.e("TogetherWsClient", "handleMessage parse error: $text", e)
        }
    }

    // ========== 发送 ==========

    fun sendChat(content: String): Boolean {
        // The frame is built by hand; escapeJson returns already-quoted values, and the room id is
        // the one from the last connect, which is empty after disconnect.
        val msg = """{"type":"chat","room_id":${escapeJson(currentRoomId)},"content":${escapeJson(content)}}"""
        // Returns false when there is no socket, or when OkHttp refuses to enqueue because the
        // socket is closing or its queue is full.
        return webSocket?.send(msg) ?: false
    }

    fun sendLeave() {
        // Sends no room id, and the send result is ignored.
        webSocket?.send("""{"type":"leave"}""")
    }

    // ========== 断开 ==========

    @Synchronized
    fun disconnect() {
        try {
            // Exceptions are swallowed so that the state reset below always runs.
            webSocket?.close(1000, "client disconnect")
        } catch (e: Exception) {}
        // Nulling the field before onClosed arrives makes the listener's identity check skip that
        // callback, so a user disconnect never triggers a reconnect.
        webSocket = null
        isConnected = false
        isConnecting = false
        // Clearing the ids also makes any pending reconnect thread skip its attempt.
        currentRoomId = ""
        currentCiyuanxiId = ""
    }

    // ========== 工具 ==========

    private fun escapeJson(s: String): String {
        val sb = StringBuilder("\"")
        for (ch in s) {
            when (ch) {
                '\\' -> sb.append("\\\\")
                '"' -> sb.append("\\\"")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                in '\u0000'..'\u001f' -> sb.append(String.format("\\u%04x", ch.code))
                else -> sb.append(ch)
            }
        }
        sb.append("\"")
        return sb.toString()
    }

    /**
     * These read the fields without the lock and return empty strings after disconnect.
     */
    fun getCurrentRoomId(): String = currentRoomId
    fun getCurrentCiyuanxiId(): String = currentCiyuanxiId
}
