// Stand-in for the app's own backend (state in memory while the server runs):
// AuthApi (api.music-backend.example), AppApiService (api.musicapp.example: version status, a plain
// sign-in stand-in whose verification codes are printed on the server's output, TV scan login,
// user settings, a sponsor billing stand-in that always answers unpaid, ChatApi's chat_* and
// PlaylistApi's playlist actions), StatsReporter (api.stats.example, deduct_master_quota
// included), MasterQuotaManager's usage records (api.quota-service.example), SourceStatusApi
// (api.music-status.example) and ShareManager (share-api.example, with the shared song's page).
package stubs

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class User(val cid: String, var username: String, var email: String, var password: String) {
    val token: String = UUID.randomUUID().toString().replace("-", "")
    var role = "member"; var avatar = ""; var background = ""; var signature = ""
    var listen = 0; var unique = 0
    var quota = 100 // as many master download vouchers as the app gives a signed-out install
    val settings = JSONObject()
    fun info() = obj("ciyuanxi_id" to cid, "user_id" to cid, "username" to username, "email" to email, "role" to role,
        "avatar_url" to avatar, "background_url" to background, "signature" to signature, "status" to "enabled",
        "listen_duration" to listen, "unique_songs_count" to unique, "is_pretty_id" to 0, "master_quota" to quota)
    fun login(): JSONObject = info().put("token", token)
    fun brief() = obj("ciyuanxi_id" to cid, "username" to username, "avatar_url" to avatar, "role" to role)
}

class Playlist(val id: Long, val owner: String, var name: String, var desc: String, var cover: String, val fav: Int) {
    val songs = mutableListOf<JSONObject>()
    val created = now(); var updated = created
    fun json() = obj("id" to id, "name" to name, "description" to desc, "cover_url" to cover, "song_count" to songs.size,
        "is_favorite" to fav, "created_at" to created, "updated_at" to updated)
}

object Backend {
    val users = mutableListOf<User>()
    private val codes = HashMap<String, String>()
    private val tv = HashMap<String, Pair<String, Boolean>>()
    private val orders = HashMap<String, JSONObject>()
    private val messages = mutableListOf<JSONObject>()
    private var channelName = "次元惜音乐交流群"
    private val remarks = HashMap<String, String>()
    private val playlists = mutableListOf<Playlist>()
    private val events = mutableListOf<JSONObject>()
    private val usage = mutableListOf<JSONObject>()
    private val shares = HashMap<String, JSONObject>()
    private var seq = 0L
    private var lastVersion = "1.0.0"
    private val settingDefaults = obj("stream_cache_enabled" to 1, "startup_play_enabled" to 0, "bluetooth_lyric_enabled" to 0,
        "download_lyric_enabled" to 1, "download_cover_enabled" to 1, "download_artist_enabled" to 0,
        "search_board_enabled" to 1, "page_animation_enabled" to 1, "default_quality" to "standard")

    fun user(cid: String) = users.find { it.cid == cid }
    fun need(cid: String) = user(cid) ?: fail(404, "用户不存在")
    fun add(name: String, email: String, password: String) = User((100001 + users.size).toString(), name, email, password).also { users += it }
    private fun byEmail(email: String) = users.find { it.email.equals(email, true) }
    private fun useCode(email: String, code: String) { if (code.isEmpty() || codes[email.lowercase()] != code) fail(400, "验证码错误或已过期"); codes.remove(email.lowercase()) }
    private fun authed(b: JSONObject) = users.find { it.cid == b.optString("ciyuanxi_id") && it.token == b.optString("token") } ?: fail(401, "登录已失效，请重新登录")
    private fun nameFree(name: String, except: String = "") = users.none { it.username == name && it.cid != except }

    fun install() {
        Stubs.routes["api.music-backend.example"] = Stubs.api(Stubs.SECRET, 200) { a, b, c -> signIn(a, b, c) ?: profile(a, b, c) }
        Stubs.routes["api.musicapp.example"] = Stubs.api(Stubs.SECRET, 200, setOf("get_source_status")) { a, b, c -> signIn(a, b, c) ?: app(a, b, c) ?: chat(a, b) ?: playlist(a, b) }
        Stubs.routes["api.stats.example"] = Stubs.api(Stubs.SECRET, 200, setOf("deduct_master_quota")) { a, b, _ -> stats(a, b) }
        Stubs.routes["api.quota-service.example"] = Stubs.api(Stubs.SECRET, 200, setOf("get_master_quota_usage")) { a, b, _ ->
            if (a != "get_master_quota_usage") null
            else usage.filter { it.getString("ciyuanxi_id") == b.optString("ciyuanxi_id") }.reversed().let { mine ->
                obj("records" to JSONArray(mine.drop(b.optInt("offset")).take(b.optInt("limit", 20))), "total" to mine.size)
            }
        }
        Stubs.routes["api.playlist-service.example"] = Stubs.api(Stubs.SECRET, 200) { a, b, c ->
            if (a == "upload_playlist_cover") { need(b.optString("user_id")); Stubs.store(c) } else null
        }
        Stubs.routes["api.music-status.example"] = Stubs.api(Stubs.SECRET, 200, setOf("get_source_status")) { a, _, _ -> if (a == "get_source_status") sourceStatus() else null }
        val shareApi = Stubs.api("YOUR_SHARE_SECRET", 200) { a, b, c -> if (a == "create") share(b, c) else null }
        Stubs.routes["share-api.example"] = { c -> if (c.path.startsWith("/s/")) sharePage(c) else shareApi(c) }
    }

    private fun signIn(a: String, b: JSONObject, c: Call): Any? = when (a) {
        "send_verify_code" -> {
            val email = b.optString("email").trim()
            val type = b.optString("type", "register")
            if (!email.matches(Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))) fail(400, "邮箱格式不正确")
            if (type == "register" && byEmail(email) != null) fail(409, "该邮箱已注册")
            if (type != "register" && byEmail(email) == null) fail(404, "该邮箱未注册")
            val code = (100000..999999).random().toString()
            codes[email.lowercase()] = code
            println("[stubs] verification code for $email ($type): $code")
            JSONObject()
        }
        "register" -> {
            val name = b.optString("username").trim()
            val email = b.optString("email").trim()
            if (name.length < 2) fail(400, "用户名长度至少2位")
            if (b.optString("password").length < 6) fail(400, "密码长度至少6位")
            if (!nameFree(name)) fail(409, "用户名已被使用")
            if (byEmail(email) != null) fail(409, "该邮箱已注册")
            useCode(email, b.optString("verify_code"))
            add(name, email, b.optString("password")).info()
        }
        "user_login" -> {
            val id = b.optString("username").trim()
            val u = users.find { it.username == id || it.cid == id || it.email.equals(id, true) }
            if (u == null || u.password != b.optString("password")) fail(401, "账号或密码错误")
            u.login()
        }
        "login_by_code" -> {
            val u = byEmail(b.optString("email").trim()) ?: fail(404, "该邮箱未注册")
            useCode(u.email, b.optString("verify_code"))
            u.login()
        }
        "reset_password" -> {
            val u = byEmail(b.optString("email").trim()) ?: fail(404, "该邮箱未注册")
            if (b.optString("new_password").length < 6) fail(400, "密码长度至少6位")
            useCode(u.email, b.optString("verify_code"))
            u.password = b.optString("new_password")
            JSONObject()
        }
        "get_version_status", "get_latest_version", "get_download_url" -> version(a, b.optString("version"), c)
        else -> null
    }

    private fun newer(a: String, b: String): Boolean {
        val x = a.split('.').map { it.toIntOrNull() ?: 0 }
        val y = b.split('.').map { it.toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(x.size, y.size)) if (x.getOrElse(i) { 0 } != y.getOrElse(i) { 0 }) return x.getOrElse(i) { 0 } > y.getOrElse(i) { 0 }
        return false
    }

    private fun version(a: String, sent: String, c: Call): JSONObject {
        if (sent.isNotEmpty()) lastVersion = sent
        val latest = System.getProperty("stubs.latestVersion") ?: lastVersion
        val apk = "ciyuanxi-$latest.apk"
        val bytes = Stubs.files.getOrPut(apk) { "application/vnd.android.package-archive" to "stand-in package $latest".toByteArray() }.second
        val d = obj("version" to latest, "latest_version" to latest, "download_url" to "${c.base}/files/$apk", "file_size" to bytes.size,
            "content" to "次元惜音乐 $latest", "update_content" to "次元惜音乐 $latest")
        if (a != "get_version_status") return d
        val status = System.getProperty("stubs.versionStatus") ?: if (newer(latest, sent)) "update" else "normal"
        val msg = mapOf("disabled" to "当前版本已停用", "crash" to "当前版本存在严重问题，请更新", "force_update" to "请更新到 $latest 后继续使用",
            "group_update" to "请更新到 $latest", "update" to "发现新版本 $latest")
        return d.put("status", status).put("message", msg[status] ?: "")
    }

    private fun profile(a: String, b: JSONObject, c: Call): Any? = when (a) {
        "get_user_info" -> authed(b).info()
        "check_ciyuanxi_id", "create_ciyuanxi_id" ->
            obj("ciyuanxi_id" to (users.find { it.token == b.optString("token") } ?: fail(401, "登录已失效，请重新登录")).cid)
        "update_profile" -> authed(b).run {
            val name = b.optString("username").trim()
            if (name.length < 2) fail(400, "用户名长度至少2位")
            if (!nameFree(name, cid)) fail(409, "用户名已被使用")
            username = name; signature = b.optString("signature"); info()
        }
        "check_username" -> if (nameFree(b.optString("username").trim(), b.optString("exclude_ciyuanxi_id"))) obj("available" to true) else fail(409, "用户名已被使用")
        "change_password" -> authed(b).run {
            if (password != b.optString("old_password")) fail(400, "原密码错误")
            if (b.optString("new_password").length < 6) fail(400, "密码长度至少6位")
            password = b.optString("new_password"); JSONObject()
        }
        "upload_avatar", "upload_background" -> authed(b).let { u ->
            Stubs.store(c).also { if (a == "upload_avatar") u.avatar = it.getString("url") else u.background = it.getString("url") }
        }
        else -> null
    }

    private fun app(a: String, b: JSONObject, c: Call): Any? {
        val cid = b.optString("ciyuanxi_id")
        return when (a) {
            "get_source_status" -> sourceStatus()
            "scan_tv_login" -> need(cid).let { u ->
                val code = b.optString("code").ifBlank { fail(400, "二维码无效") }
                if (tv[code]?.second == true) fail(410, "二维码已失效")
                tv[code] = cid to false
                obj("username" to u.username)
            }
            "confirm_tv_login" -> {
                if (tv[b.optString("code")] != (cid to false)) fail(410, "二维码已失效，请重新扫码")
                tv[b.optString("code")] = cid to true
                JSONObject()
            }
            "get_user_settings" -> JSONObject(settingDefaults.toString()).also { d -> need(cid).settings.let { s -> s.keys().forEach { d.put(it, s.get(it)) } } }
            "update_user_settings" -> need(cid).settings.also { s -> b.keys().forEach { if (settingDefaults.has(it)) s.put(it, b.get(it)) } }
            "create_sponsor_order" -> {
                val u = need(cid)
                val amount = b.optDouble("amount", 0.0)
                if (amount <= 0) fail(400, "金额无效")
                if (b.optString("pay_type") !in setOf("alipay", "wxpay", "qqpay")) fail(400, "支付方式无效")
                val no = "SP${System.currentTimeMillis()}${++seq}"
                // Billing stand-in: the order is kept and never paid.
                orders[no] = obj("ciyuanxi_id" to u.cid, "amount" to amount, "reward_quota" to amount.toInt(), "status" to "pending", "reward_status" to "pending")
                obj("enabled" to true, "pay_url" to "${c.base}/pay/$no", "out_trade_no" to no, "trade_no" to "", "amount" to amount, "reward_quota" to amount.toInt())
            }
            "report_sponsor_success", "query_sponsor_order" -> orders[b.optString("out_trade_no")] ?: fail(404, "订单不存在")
            else -> if (a.startsWith("upload") && c.upload != null) Stubs.store(c) else null
        }
    }

    private fun chatMsg(u: User, b: JSONObject) = obj("id" to messages.size + 1L, "ciyuanxi_id" to u.cid, "username" to u.username,
        "avatar_url" to u.avatar, "role" to u.role, "email" to if (u.role == "member") "" else u.email,
        "msg_type" to b.optString("msg_type", "text"), "content" to b.optString("content"), "is_recalled" to 0, "created_at" to now()).also { m ->
        b.optJSONObject("extra")?.let { m.put("extra", it) }
        b.optJSONObject("reply_to")?.let { m.put("reply_to", it) }
    }

    private fun chat(a: String, b: JSONObject): Any? {
        val owner = b.optString("owner_ciyuanxi_id")
        val u by lazy { need(b.optString("ciyuanxi_id").ifEmpty { owner }) }
        val channel by lazy { obj("id" to 1, "name" to channelName, "description" to "全体用户", "my_role" to u.role) }
        val admin by lazy { u.role == "admin" || u.role == "super_admin" }
        return when (a) {
            "chat_get_messages" -> {
                val since = b.optLong("since_id"); val before = b.optLong("before_id"); val limit = b.optInt("limit", 50)
                val list = when {
                    b.optInt("all") == 1 -> messages
                    since > 0 -> messages.filter { it.getLong("id") > since }.take(limit)
                    before > 0 -> messages.filter { it.getLong("id") < before }.takeLast(limit)
                    else -> messages.takeLast(limit)
                }
                obj("channel" to channel, "messages" to JSONArray(list))
            }
            "chat_send_message" -> {
                if (b.optString("content").isBlank()) fail(400, "消息不能为空")
                if (b.optString("msg_type", "text") !in setOf("text", "song_card")) fail(400, "消息类型无效")
                chatMsg(u, b).also { messages += it }
            }
            "chat_get_channel_info" -> channel
            "chat_update_channel_name" -> {
                if (!admin) fail(403, "只有管理员可以修改频道名称")
                channelName = b.optString("name").trim().ifEmpty { fail(400, "名称不能为空") }
                obj("name" to channelName)
            }
            "chat_get_members" -> obj("members" to JSONArray(users.map {
                it.brief().put("listen_duration", it.listen).put("email", if (it.role == "member") "" else it.email)
            }))
            "chat_get_remark" -> obj("remark" to (remarks["$owner>${b.optString("target_ciyuanxi_id")}"] ?: ""))
            "chat_batch_get_remarks" -> JSONObject().also { r ->
                val ids = b.optJSONArray("target_ciyuanxi_ids") ?: JSONArray()
                for (i in 0 until ids.length()) remarks["$owner>${ids.optString(i)}"]?.let { r.put(ids.optString(i), it) }
            }.let { obj("remarks" to it) }
            "chat_update_remark", "chat_update_channel_remark" -> {
                val key = if (a == "chat_update_remark") "$owner>${b.optString("target_ciyuanxi_id")}" else "${u.cid}>#"
                val remark = b.optString("remark").trim()
                if (remark.isEmpty()) remarks.remove(key) else remarks[key] = remark
                obj("remark" to remark)
            }
            "chat_get_channel_remark" -> obj("remark" to (remarks["${u.cid}>#"] ?: ""))
            "chat_recall_message" -> {
                val m = messages.find { it.getLong("id") == b.optLong("message_id") } ?: fail(404, "消息不存在")
                if (m.getString("ciyuanxi_id") != u.cid && !admin) fail(403, "只能撤回自己的消息")
                m.put("is_recalled", 1).put("content", "").put("recalled_by", u.cid).put("recalled_by_name", u.username)
                obj("message_id" to m.getLong("id"))
            }
            else -> null
        }
    }

    private fun playlist(a: String, b: JSONObject): Any? {
        val cid = b.optString("user_id")
        val p by lazy { playlists.find { it.id == b.optLong("playlist_id") && it.owner == cid } ?: fail(404, "歌单不存在") }
        fun key(s: JSONObject) = s.optString("song_hash").ifEmpty { s.optString("source") + ":" + s.optString("originalId") }
        fun addSong(s: JSONObject): Boolean {
            if (p.songs.any { key(it) == key(s) }) return false
            p.songs += JSONObject(s.toString()).put("id", ++seq).put("sort_order", p.songs.size + 1)
            p.updated = now()
            return true
        }
        return when (a) {
            "create_playlist" -> {
                need(cid)
                val name = b.optString("name").trim().ifEmpty { fail(400, "歌单名称不能为空") }
                if (playlists.any { it.owner == cid && it.name == name }) fail(409, "已有同名歌单")
                Playlist(++seq, cid, name, b.optString("description"), b.optString("cover_url"), 0).also { playlists += it }.let { obj("playlist_id" to it.id) }
            }
            "get_playlists" -> obj("playlists" to JSONArray(playlists.filter { it.owner == cid }.sortedByDescending { it.fav }.map { it.json() }))
            "get_playlist_detail" -> obj("playlist" to p.json(), "songs" to JSONArray(p.songs))
            "update_playlist" -> {
                if (b.has("name")) p.name = b.optString("name").trim().ifEmpty { fail(400, "歌单名称不能为空") }
                if (b.has("description")) p.desc = b.optString("description")
                if (b.has("cover_url")) p.cover = b.optString("cover_url")
                p.updated = now(); p.json()
            }
            "delete_playlist" -> { playlists -= p; JSONObject() }
            "add_song_to_playlist" -> if (addSong(b.optJSONObject("song") ?: fail(400, "缺少歌曲"))) obj("song_count" to p.songs.size) else fail(409, "歌曲已在歌单中")
            "batch_add_songs_to_playlist", "batch_add_songs_to_playlist_large" -> {
                val songs = b.optJSONArray("songs") ?: JSONArray()
                val added = (0 until songs.length()).count { addSong(songs.getJSONObject(it)) }
                obj("added" to added, "duplicates" to songs.length() - added, "song_count" to p.songs.size)
            }
            "remove_song_from_playlist" -> { if (!p.songs.removeAll { it.getLong("id") == b.optLong("song_id") }) fail(404, "歌曲不存在"); JSONObject() }
            "get_or_create_favorite_playlist" -> {
                need(cid)
                val fav = playlists.find { it.owner == cid && it.fav == 1 } ?: Playlist(++seq, cid, "我喜欢的音乐", "", "", 1).also { playlists += it }
                obj("playlist_id" to fav.id)
            }
            "check_song_in_playlist" -> obj("in_playlist" to if (p.songs.any { it.optString("song_hash") == b.optString("song_hash") }) 1 else 0)
            else -> null
        }
    }

    private fun stats(a: String, b: JSONObject): Any? {
        val u = user(b.optString("ciyuanxi_id"))
        when (a) {
            "open", "search", "source_call", "source_call_batch", "login", "error", "input_stats" -> {}
            "app_open", "report_listen_stats" -> u?.apply { listen = maxOf(listen, b.optInt("listen_duration")); unique = maxOf(unique, b.optInt("unique_songs_count")) }
            "report_user_behavior" -> u?.apply { listen = maxOf(listen, b.optInt("user_listen_duration")) }
            "deduct_master_quota" -> {
                val n = maxOf(1, b.optInt("deduct_count", 1))
                val v = u ?: fail(404, "用户不存在")
                if (v.quota < n) fail(403, "母带下载券不足")
                v.quota -= n
                usage += obj("id" to usage.size + 1, "ciyuanxi_id" to v.cid, "song_name" to b.optString("song_name"), "singer" to b.optString("singer"),
                    "master_type" to b.optString("master_type"), "reason" to b.optString("reason"), "deducted_count" to n,
                    "remaining_after" to v.quota, "created_at_ts" to System.currentTimeMillis() / 1000)
                return obj("remaining_quota" to v.quota)
            }
            else -> return null
        }
        events += JSONObject(b.toString()).put("action", a)
        return obj("id" to events.size)
    }

    fun sourceStatus(): JSONObject {
        val off = System.getProperty("stubs.sourcesOff", "").split(',').map { it.trim() }
        val sources = JSONObject()
        for (s in listOf("kg", "tx", "kw", "mg", "wy")) sources.put(s, obj("is_enabled" to (s !in off)))
        return obj("is_enabled" to ("all" !in off), "sources" to sources)
    }

    private fun share(b: JSONObject, c: Call): JSONObject {
        if (b.optString("song_name").isBlank()) fail(400, "缺少歌曲信息")
        val id = UUID.randomUUID().toString().take(8)
        b.optString("cover").takeIf { it.isNotEmpty() }?.let { Stubs.files["share-$id.jpg"] = "image/jpeg" to Stubs.b64(it) }
        shares[id] = b
        return obj("share_url" to "${c.base}/s/$id", "share_id" to id)
    }

    private fun sharePage(c: Call) {
        val id = c.path.removePrefix("/s/")
        val s = synchronized(Stubs.lock) { shares[id] } ?: return c.reply(404, "分享不存在".toByteArray(), "text/plain; charset=utf-8")
        fun e(k: String) = s.optString(k).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")
        val link = "ciyuanxiyy://song?id=${enc(s.optString("song_id"))}&hash=${enc(s.optString("hash"))}&name=${enc(s.optString("song_name"))}" +
            "&artist=${enc(s.optString("singer"))}&duration=${s.optInt("duration")}"
        val html = "<!doctype html><meta charset=utf-8><title>${e("song_name")}</title><h1>${e("song_name")}</h1><p>${e("singer")}" +
            (if (Stubs.files.containsKey("share-$id.jpg")) "<p><img src=/files/share-$id.jpg width=300>" else "") +
            "<p><audio controls src=\"${e("audio_url")}\"></audio><p><a href=\"$link\">在次元惜音乐中打开</a><pre>${e("lyrics")}</pre>"
        c.reply(200, html.toByteArray(), "text/html; charset=utf-8")
    }

    private fun enc(s: String) = java.net.URLEncoder.encode(s, "UTF-8")
}
