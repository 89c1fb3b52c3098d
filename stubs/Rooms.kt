// Stand-in for the listening rooms' backend: TogetherApi (http://rooms.example, success code 0,
// listening ranking included, ranked by the listening time the app reports to the stats host) and
// the room WebSocket wss://chat-server.example:9501 that TogetherWebSocketClient speaks (join, chat,
// leave; pushes room_state on every entry, exit and role change, msg, switch_song, seek and
// room_closed). State lives in memory.
package stubs

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONArray
import org.json.JSONObject

object Rooms {
    class Member(var role: String, var online: Int, val joined: String = now())

    class Room(val id: String, val owner: String, var title: String, var notice: String, var cover: String) {
        var description = ""; var allow = 1; var status = 1
        val created = now(); var updated = created
        val members = LinkedHashMap<String, Member>()
        val songs = mutableListOf<JSONObject>()
        val msgs = mutableListOf<JSONObject>()
        var current: JSONObject? = null
        var pos = 0; var posAt = 0L
        fun position() = current?.let { s ->
            val p = pos + ((System.currentTimeMillis() - posAt) / 1000).toInt()
            if (s.optInt("duration") > 0) minOf(p, s.optInt("duration")) else p
        } ?: 0
        fun role(cid: String) = if (cid == owner) "owner" else members[cid]?.role ?: "member"
        fun json(): JSONObject {
            val o = Backend.user(owner)
            val j = obj("room_id" to id, "title" to title, "cover_url" to cover, "notice" to notice, "description" to description,
                "allow_member_pick_song" to allow, "owner_nickname" to o?.username, "owner_avatar_url" to o?.avatar,
                "owner_ciyuanxi_id" to owner, "online_count" to members.values.count { it.online > 0 },
                "admin_count" to members.values.count { it.role == "admin" }, "total_count" to members.size, "status" to status,
                "current_song_position" to position(), "current_song_started_at" to (current?.optString("started_at") ?: ""),
                "created_at" to created, "updated_at" to updated)
            for ((k, v) in listOf("name" to "song_name", "singer" to "singer", "cover" to "cover_url", "url" to "song_url",
                    "lyrics" to "lyrics", "duration" to "duration", "source" to "source", "hash" to "song_hash",
                    "original_id" to "original_id", "added_by_nickname" to "added_by_nickname"))
                j.put("current_song_$k", current?.opt(v) ?: "")
            return j
        }
    }

    val rooms = LinkedHashMap<String, Room>()
    private val sockets = ConcurrentHashMap<WebSocket, Pair<String, String>>()

    val ws = object : WebSocketServer(InetSocketAddress(InetAddress.getByName(System.getProperty("stubs.ip", "127.0.0.1")), 9501)) {
        override fun onOpen(conn: WebSocket, h: ClientHandshake) {}
        override fun onMessage(conn: WebSocket, text: String) = synchronized(Stubs.lock) { runCatching { onWs(conn, JSONObject(text)) }.onFailure { it.printStackTrace() }; Unit }
        override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
            synchronized(Stubs.lock) {
                val (rid, cid) = sockets.remove(conn) ?: return
                val r = rooms[rid] ?: return
                if (r.members[cid]?.online == 1 && sockets.values.none { it == rid to cid }) leave(r, cid)
            }
        }
        override fun onError(conn: WebSocket?, e: Exception) { e.printStackTrace() }
        override fun onStart() {}
    }.apply { isReuseAddr = true }

    fun install() {
        Stubs.routes["rooms.example"] = Stubs.api(Stubs.SECRET, 0, setOf("get_ws_status")) { a, b, c -> handle(a, b, c) }
    }

    private fun push(r: Room, m: JSONObject, skip: String = "") {
        m.put("ts", System.currentTimeMillis() / 1000)
        val text = m.toString()
        for ((conn, who) in sockets) if (who.first == r.id && who.second != skip) runCatching { conn.send(text) }
    }

    private fun userJson(r: Room, cid: String) = Backend.user(cid).let {
        obj("ciyuanxi_id" to cid, "nickname" to (it?.username ?: cid), "avatar_url" to it?.avatar, "role" to r.role(cid))
    }

    private fun msg(r: Room, type: String, cid: String, content: String, extra: JSONObject = JSONObject()) =
        push(r, obj("type" to "msg", "msg_type" to type, "user" to userJson(r, cid), "content" to content, "extra" to extra))

    private fun enter(r: Room, cid: String) {
        val m = r.members.getOrPut(cid) { Member(if (cid == r.owner) "owner" else "member", 0) }
        if (m.online == 0) { m.online = 1; msg(r, "join", cid, "${Backend.need(cid).username} 进入了房间") } else m.online = 1
        state(r)
    }

    private fun leave(r: Room, cid: String) {
        val m = r.members[cid] ?: return
        if (m.online == 0) return
        m.online = 0
        msg(r, "leave", cid, "${Backend.user(cid)?.username ?: cid} 离开了房间")
        state(r)
    }

    private fun state(r: Room) {
        for ((conn, who) in sockets) if (who.first == r.id)
            runCatching { conn.send(obj("type" to "room_state", "room" to r.json(), "my_role" to r.role(who.second), "ts" to System.currentTimeMillis() / 1000).toString()) }
    }

    private fun play(r: Room, s: JSONObject?, by: String) {
        r.current?.put("play_status", "played")
        r.current = s?.put("play_status", "playing")?.put("started_at", now())
        r.pos = 0; r.posAt = System.currentTimeMillis()
        if (s == null) return state(r)
        val op = userJson(r, by)
        push(r, obj("type" to "switch_song", "song" to JSONObject(s.toString()).put("position", 0), "operator" to op))
    }

    private fun onWs(conn: WebSocket, m: JSONObject) {
        when (m.optString("type")) {
            "join" -> {
                val r = rooms[m.optString("room_id")]
                val cid = m.optString("ciyuanxi_id")
                if (r == null || r.status == 0 || Backend.user(cid) == null) {
                    conn.send(obj("type" to "room_closed").toString()); conn.close(1000); return
                }
                sockets[conn] = r.id to cid
                enter(r, cid)
            }
            "chat" -> {
                val (rid, cid) = sockets[conn] ?: return
                val r = rooms[rid] ?: return
                val content = m.optString("content").trim().ifEmpty { return }
                val u = userJson(r, cid)
                r.msgs += obj("id" to r.msgs.size + 1, "room_id" to rid, "ciyuanxi_id" to cid, "nickname" to u.getString("nickname"),
                    "avatar_url" to u.getString("avatar_url"), "role" to u.getString("role"), "msg_type" to "chat", "content" to content,
                    "extra" to "", "created_at" to now())
                msg(r, "chat", cid, content)
            }
            "leave" -> sockets.remove(conn)?.let { (rid, cid) -> rooms[rid]?.let { leave(it, cid) } }
            "ping" -> conn.send(obj("type" to "pong").toString())
        }
    }

    private fun handle(a: String, b: JSONObject, c: Call): Any? {
        val cid = b.optString("ciyuanxi_id")
        val r by lazy { rooms[b.optString("room_id")]?.takeIf { it.status != 0 } ?: fail(404, "房间不存在或已关闭") }
        fun manage() { if (r.role(cid) != "owner" && r.role(cid) != "admin") fail(403, "无权限") }
        fun list(l: List<Any>) = obj("list" to JSONArray(l), "total" to l.size)
        fun users(f: (Member) -> Boolean) = list(r.members.filter { f(it.value) }.map { (id, m) ->
            userJson(r, id).put("online_status", m.online).put("joined_at", m.joined)
        })
        val open = rooms.values.filter { it.status != 0 }
        return when (a) {
            "create_room" -> {
                Backend.need(cid)
                val title = b.optString("title").trim().ifEmpty { fail(400, "请填写房间标题") }
                if (open.any { it.owner == cid }) fail(409, "每位用户最多创建 1 个房间")
                val room = Room((10001 + rooms.size).toString(), cid, title, b.optString("notice"), b.optString("cover_url"))
                room.members[cid] = Member("owner", 0)
                rooms[room.id] = room
                obj("room_id" to room.id, "room" to room.json())
            }
            "get_my_room" -> open.find { it.owner == cid }?.let { obj("room_id" to it.id, "room" to it.json()) } ?: JSONObject()
            "get_rooms" -> {
                val size = b.optInt("page_size", 20).coerceAtLeast(1)
                val all = open.sortedByDescending { o -> o.members.values.count { it.online > 0 } }
                list(all.drop((b.optInt("page", 1) - 1).coerceAtLeast(0) * size).take(size).map { it.json() }).put("total", all.size)
            }
            "search_rooms" -> {
                val k = b.optString("keyword").trim()
                list(open.filter { k in it.title || it.id == k || it.owner == k || Backend.user(it.owner)?.username?.contains(k) == true }.map { it.json() })
            }
            "get_room_detail" -> obj("room" to r.json(), "my_role" to r.role(cid))
            "update_room" -> {
                manage()
                if (b.has("title")) r.title = b.optString("title").trim().ifEmpty { fail(400, "请填写房间标题") }
                r.notice = b.optString("notice"); r.description = b.optString("description")
                if (b.has("cover_url")) r.cover = b.optString("cover_url")
                r.updated = now()
                msg(r, "notice", cid, "房间信息已更新", obj("title" to r.title, "notice" to r.notice, "description" to r.description, "cover_url" to r.cover))
                JSONObject()
            }
            "update_room_settings" -> {
                manage()
                r.allow = if (b.optInt("allow_member_pick_song") == 1) 1 else 0
                msg(r, "room_settings", cid, if (r.allow == 1) "成员可以点歌" else "仅房主和管理员可以点歌", obj("allow_member_pick_song" to r.allow))
                JSONObject()
            }
            "close_room" -> {
                if (r.role(cid) != "owner") fail(403, "只有房主可以关闭房间")
                r.status = 0
                push(r, obj("type" to "room_closed"))
                sockets.entries.removeIf { it.value.first == r.id }
                JSONObject()
            }
            "join_room", "reopen_room" -> { Backend.need(cid); enter(r, cid); JSONObject() }
            "leave_room" -> { leave(r, cid); JSONObject() }
            "suspend_room" -> { r.members[cid]?.online = 2; JSONObject() }
            "get_room_users" -> users { true }
            "get_admins" -> users { it.role == "admin" }
            "add_admin", "remove_admin" -> {
                if (r.role(cid) != "owner") fail(403, "只有房主可以设置管理员")
                val t = b.optString("target_ciyuanxi_id")
                val m = r.members[t]?.takeIf { t != r.owner } ?: fail(404, "该用户不在房间中")
                m.role = if (a == "add_admin") "admin" else "member"
                msg(r, "admin", t, "${Backend.user(t)?.username ?: t} ${if (a == "add_admin") "成为了管理员" else "不再是管理员"}")
                state(r)
                JSONObject()
            }
            "get_room_messages" -> {
                val before = b.optLong("before_id")
                list(r.msgs.filter { before <= 0 || it.getLong("id") < before }.takeLast(b.optInt("limit", 50)))
            }
            "get_room_playlist" -> list(r.songs)
            "add_room_song" -> {
                val u = Backend.need(cid)
                if (r.allow == 0 && r.role(cid) == "member") fail(403, "房主未开放点歌")
                val s = JSONObject((b.optJSONObject("song") ?: fail(400, "缺少歌曲")).toString())
                if (s.optString("song_name").isBlank()) fail(400, "缺少歌名")
                s.put("id", r.songs.size + 1L).put("added_by_user_id", cid).put("added_by_nickname", u.username)
                    .put("play_status", "waiting").put("sort_order", r.songs.size + 1).put("created_at", now())
                r.songs += s
                msg(r, "song", cid, "${u.username} 点了《${s.optString("song_name")}》", obj("song_id" to s.getLong("id"), "song" to s))
                if (r.current == null) play(r, s, cid)
                obj("song_id" to s.getLong("id"))
            }
            "remove_room_song" -> {
                val s = r.songs.find { it.getLong("id") == b.optLong("song_id") } ?: fail(404, "歌曲不存在")
                if (s.optString("added_by_user_id") != cid) manage()
                r.songs -= s
                if (s === r.current) play(r, next(r, s), cid)
                JSONObject()
            }
            "set_current_song" -> {
                if (r.allow == 0) manage()
                val id = b.optLong("song_id")
                val s = if (id == -1L) r.current?.let { next(r, it) } else r.songs.find { it.getLong("id") == id } ?: fail(404, "歌曲不存在")
                play(r, s, cid)
                JSONObject()
            }
            "update_song_progress" -> {
                manage()
                r.pos = b.optInt("position").coerceAtLeast(0); r.posAt = System.currentTimeMillis()
                push(r, obj("type" to "seek", "position" to r.pos), skip = cid)
                JSONObject()
            }
            "upload_room_cover" -> { Backend.need(b.optString("ciyuanxi_id")); Stubs.store(c) }
            "get_ws_status" -> obj("online" to sockets.size, "rooms" to open.size)
            "get_listen_ranking" -> ranking(cid, b.optInt("limit", 50), b.optInt("offset"))
            else -> null
        }
    }

    /** The next queued song after [s] that has not played, or null. */
    private fun next(r: Room, s: JSONObject) = r.songs.firstOrNull { it.optInt("sort_order") > s.optInt("sort_order") && it.optString("play_status") == "waiting" }

    private fun ranking(cid: String, limit: Int, offset: Int): JSONObject {
        val ranked = Backend.users.filter { it.listen > 0 }.sortedByDescending { it.listen }
        fun item(i: Int, u: User) = obj("rank" to i + 1, "ciyuanxi_id" to u.cid, "nickname" to u.username, "avatar_url" to u.avatar,
            "listen_duration" to u.listen, "unique_songs_count" to u.unique)
        val me = ranked.indexOfFirst { it.cid == cid }
        return obj("list" to JSONArray(ranked.drop(offset).take(limit).mapIndexed { i, u -> item(offset + i, u) }), "total" to ranked.size,
            "has_more" to (offset + limit < ranked.size), "generated_at" to now(),
            "my_ranking" to (Backend.user(cid)?.let { item(me, it).put("on_list", me >= 0) } ?: JSONObject()))
    }
}
