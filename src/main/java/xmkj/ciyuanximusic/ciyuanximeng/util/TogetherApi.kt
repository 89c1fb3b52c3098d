/*
 * Wraps the listen-together backend in one singleton. Each room, member, playlist, message, admin
 * and ranking call builds a JSON body and hands it to postSigned, which moves the blocking work to
 * the IO dispatcher and calls post. post tries to encrypt the body with CryptoUtil and signs
 * timestamp, nonce, the body as sent and the secret with MD5. It sends the request with those
 * headers, decrypts the answer when the response headers flag it, and parses it into a JSONObject.
 * getWsStatus and uploadRoomCover open their own unsigned connections, and the parse functions map
 * data.list or data.room of an answer onto the data classes, with empty strings and zeros for
 * missing keys.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import java.io.File
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.together.Song

/**
 * 一起听 - 后端接口调用封装
 * 请求体加密，并附带签名
 */
object TogetherApi {

    private const val TAG = "TogetherApi"
    private const val API_BASE = "http://rooms.example/index.php"
    /**
     * Public so other code can open the WebSocket; nothing in this object connects to it.
     */
    const val WS_URL = "ws://rooms.example:9501"
    /**
     * Shared key used both as the CryptoUtil key and as the last part of every signature string,
     * so changing it changes both the encryption and every X-Sign value.
     */
    private const val API_SECRET = "YOUR_API_SECRET"

    // ========== 签名工具 ==========
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // BigInteger(1, digest) reads the bytes as a positive number, and toString(16) drops
        // leading zeros, so padStart restores the 32 hex characters a 16-byte digest needs; a
        // digest starting with 0x0a would otherwise give 31 characters.
        return BigInteger(1, digest).toString(16).padStart(32, '0')
    }

    private fun generateSign(timestamp: String, nonce: String, body: String): String {
        // Plain concatenation with no separators, in the order timestamp, nonce, body, secret. The
        // body has to be the exact string written to the stream, which is why post passes signBody
        // here rather than always the original JSON.
        val raw = timestamp + nonce + body + API_SECRET
        return md5(raw)
    }

    // ========== 核心 POST 方法 ==========
    private fun post(action: String, bodyJson: String): JSONObject {
        // Unix time in seconds, not milliseconds, sent as X-Timestamp.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // A random UUID without dashes is 32 hex characters; the first 16 become X-Nonce, so two
        // calls in the same second still sign different strings.
        val nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16)

        // 加密失败时以明文发送，IV 为空
        val (cipherText, iv) = try {
            // The returned pair is destructured as ciphertext, then IV; an empty IV is what marks
            // the request as plain JSON from here on.
            CryptoUtil.encrypt(bodyJson, API_SECRET)
        } catch (e: Exception) {
            Pair(bodyJson, "")
        }

        // Picks what goes both on the wire and into the signature: the ciphertext when an IV came
        // back, else the original JSON. If encrypt returned an empty IV without throwing, the
        // plain JSON is sent as well.
        val signBody = if (iv.isNotEmpty()) cipherText else bodyJson
        val sign = generateSign(timestamp, nonce, signBody)

        // The action name goes in the query string, while every other field travels in the body.
        val urlStr = "$API_BASE?action=$action"
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // 10 s to connect and 15 s per read; a timeout inside the try below surfaces as an
        // exception and becomes the code 500 answer.
        conn.connectTimeout = 10000
        conn.readTimeout = 15000
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        conn.setRequestProperty("X-Timestamp", timestamp)
        conn.setRequestProperty("X-Nonce", nonce)
        conn.setRequestProperty("X-Sign", sign)
        // The IV header is set only together with ciphertext, so a request without it carries
        // plain JSON.
        if (iv.isNotEmpty()) {
            conn.setRequestProperty("X-Encrypted-IV", iv)
        }
        conn.setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")

        return try {
            // Getting outputStream opens the connection, so connect errors land in the catch; use
            // closes the stream before responseCode is read.
            conn.outputStream.use { os ->
                os.write(signBody.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val responseCode = conn.responseCode
            // Only 200 is read from the input stream; any other status reads the error stream, and
            // when that is null a JSON holding the status is built instead, e.g. a 502 with no
            // body becomes code 502 with msg 请求失败.
            val responseText = if (responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                val errStream = conn.errorStream
                errStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    ?: "{\"code\":$responseCode,\"msg\":\"请求失败\"}"
            }

            // The answer is decrypted only when X-Encrypted-Response is exactly "1" and
            // X-Response-IV is present and non-empty.
            val respEncrypted = conn.getHeaderField("X-Encrypted-Response") == "1"
            val respIv = conn.getHeaderField("X-Response-IV") ?: ""

            val decrypted = if (respEncrypted && respIv.isNotEmpty()) {
                CryptoUtil.decrypt(responseText, respIv, API_SECRET)
            } else null

            // decrypted is null when the answer was not flagged, and then the raw text is parsed
            // as it came.
            val finalText = decrypted ?: responseText

            // 返回 HTML 说明服务器出错
            if (finalText.trim().startsWith("<")) {
                JSONObject().apply {
                    put("code", 500)
                    put("msg", "服务器返回异常，请稍后重试")
                }
            } else {
                // Any other text that is not JSON makes the JSONObject constructor throw, which
                // the catch turns into a code 500 answer.
                JSONObject(finalText)
            }
        } catch (e: Exception) {
            // Failures inside the try are logged with the action name and returned as code 500
            // with the exception message, so callers check code rather than catch.
            Log.e(TAG, "post $action error", e)
            JSONObject().apply {
                put("code", 500)
                put("msg", "网络异常：${e.message}")
            }
        } finally {
            // Runs on success and failure alike, after the answer has been read in full.
            conn.disconnect()
        }
    }

    // ========== 在 IO 线程执行签名 POST ==========
    suspend fun postSigned(action: String, bodyJson: String): JSONObject = withContext(
        Dispatchers.IO) {
        // post blocks on network I/O, so every API call below goes through here to run on the IO
        // dispatcher instead of the caller's thread.
        post(action, bodyJson)
    }

    // ========== 房间管理 ==========
    suspend fun createRoom(
        ciyuanxiId: String,
        title: String,
        notice: String,
        coverUrl: String
    ): JSONObject {
        // All four fields are sent even when empty.
        val body = JSONObject().apply {
            put("ciyuanxi_id", ciyuanxiId)
            put("title", title)
            put("notice", notice)
            put("cover_url", coverUrl)
        }
        return postSigned("create_room", body.toString())
    }

    suspend fun getMyRoom(ciyuanxiId: String): JSONObject {
        val body = JSONObject().apply { put("ciyuanxi_id", ciyuanxiId) }
        return postSigned("get_my_room", body.toString())
    }

    /**
     * Defaults ask for page 1 with 20 rooms; parseRoomList reads the answer.
     */
    suspend fun getRooms(page: Int = 1, pageSize: Int = 20): JSONObject {
        val body = JSONObject().apply {
            put("page", page)
            put("page_size", pageSize)
        }
        return postSigned("get_rooms", body.toString())
    }

    suspend fun searchRooms(keyword: String): JSONObject {
        val body = JSONObject().apply { put("keyword", keyword) }
        return postSigned("search_rooms", body.toString())
    }

    suspend fun getRoomDetail(roomId: String, ciyuanxiId: String): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
        }
        return postSigned("get_room_detail", body.toString())
    }

    /**
     * The room's detail as the server holds it now ([RoomDetail.success]: it answered code 0);
     * throws when the answer holds no room.
     */
    suspend fun getLiveRoomDetail(roomId: String, ciyuanxiId: String): RoomDetail {
        // The room is parsed whatever the code, and success records whether code was 0; an answer
        // with code 1 but a data.room still yields a RoomDetail with success false. Only a missing
        // data or data.room throws, with the server's msg, or 房间不存在 when msg is absent.
        val res = getRoomDetail(roomId, ciyuanxiId)
        return parseRoomDetail(res)?.copy(success = res.optInt("code") == 0)
            ?: throw IllegalStateException(res.optString("msg", "房间不存在"))
    }

    suspend fun updateRoom(
        roomId: String,
        ciyuanxiId: String,
        title: String = "",
        notice: String = "",
        description: String = "",
        coverUrl: String = "",
        coverPath: String = ""
    ): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
            // title, coverUrl and coverPath are left out when empty, but notice and description
            // are always sent, so their empty defaults go out as empty values.
            if (title.isNotEmpty()) put("title", title)
            put("notice", notice)
            put("description", description)
            if (coverUrl.isNotEmpty()) put("cover_url", coverUrl)
            if (coverPath.isNotEmpty()) put("cover_path", coverPath)
        }
        return postSigned("update_room", body.toString())
    }

    suspend fun updateRoomSettings(roomId: String, ciyuanxiId: String, allowMemberPickSong: Boolean): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
            // Sent as 1 or 0; parseRoomDetail reads it back as true only for 1.
            put("allow_member_pick_song", if (allowMemberPickSong) 1 else 0)
        }
        return postSigned("update_room_settings", body.toString())
    }

    suspend fun closeRoom(roomId: String, ciyuanxiId: String): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
        }
        return postSigned("close_room", body.toString())
    }

    // ========== 加入/退出 ==========
    suspend fun joinRoom(roomId: String, ciyuanxiId: String): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
        }
        return postSigned("join_room", body.toString())
    }

    suspend fun leaveRoom(roomId: String, ciyuanxiId: String): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
        }
        return postSigned("leave_room", body.toString())
    }

    suspend fun suspendRoom(roomId: String, ciyuanxiId: String): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
        }
        return postSigned("suspend_room", body.toString())
    }

    suspend fun reopenRoom(roomId: String, ciyuanxiId: String): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
        }
        return postSigned("reopen_room", body.toString())
    }

    // ========== 成员 ==========
    suspend fun getRoomUsers(roomId: String): JSONObject {
        val body = JSONObject().apply { put("room_id", roomId) }
        return postSigned("get_room_users", body.toString())
    }

    // ========== 歌单/消息 ==========
    suspend fun getRoomMessages(roomId: String, beforeId: Long = 0, limit: Int = 50): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            // before_id is sent only for a positive beforeId, so the default 0 asks without it.
            if (beforeId > 0) put("before_id", beforeId)
            put("limit", limit)
        }
        return postSigned("get_room_messages", body.toString())
    }

    suspend fun getRoomPlaylist(roomId: String): JSONObject {
        val body = JSONObject().apply { put("room_id", roomId) }
        return postSigned("get_room_playlist", body.toString())
    }

    suspend fun addRoomSong(roomId: String, ciyuanxiId: String, song: JSONObject): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
            put("song", song)
        }
        return postSigned("add_room_song", body.toString())
    }

    /** The answer to a song request: [message] is the server's msg when it refused. */
    data class ContributeResult(val ok: Boolean, val message: String?)

    /** 点歌: adds [song] to the room's list (add_room_song) as [ciyuanxiId]. */
    suspend fun contribute(roomId: String, song: Song, ciyuanxiId: String): ContributeResult {
        /**
         * Copies the Song into the snake_case keys that addRoomSong nests under song.
         */
        val json = JSONObject().apply {
            put("song_name", song.songName)
            put("singer", song.singer)
            put("album", song.album)
            put("cover_url", song.coverUrl)
            put("duration", song.duration)
            put("source", song.source)
            put("song_hash", song.songHash)
            put("original_id", song.originalId)
        }
        val res = addRoomSong(roomId, ciyuanxiId, json)
        /**
         * ok is true only for code 0, and an empty or missing msg becomes null, e.g. code 0 with
         * msg "" gives ContributeResult(true, null). A network failure arrives from post as code
         * 500, so it gives ok false with the network message.
         */
        return ContributeResult(res.optInt("code") == 0, res.optString("msg").ifEmpty { null })
    }

    suspend fun removeRoomSong(roomId: String, ciyuanxiId: String, songId: Long): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
            put("song_id", songId)
        }
        return postSigned("remove_room_song", body.toString())
    }

    suspend fun setCurrentSong(roomId: String, ciyuanxiId: String, songId: Long): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
            put("song_id", songId)
        }
        return postSigned("set_current_song", body.toString())
    }

    suspend fun updateSongProgress(roomId: String, ciyuanxiId: String, position: Int): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
            put("position", position)
        }
        return postSigned("update_song_progress", body.toString())
    }

    // ========== 管理员 ==========
    suspend fun getAdmins(roomId: String): JSONObject {
        val body = JSONObject().apply { put("room_id", roomId) }
        return postSigned("get_admins", body.toString())
    }

    /**
     * A GET with no body, no signature, no decryption and shorter 5 s timeouts. Only a 200 answer
     * is parsed; any other status becomes a JSON holding that code.
     */
    suspend fun getWsStatus(): JSONObject = withContext(Dispatchers.IO) {
        val urlStr = "$API_BASE?action=get_ws_status"
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        conn.setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")
        return@withContext try {
            // Reading responseCode connects, so connect errors fall into the catch below.
            val code = conn.responseCode
            if (code == HttpURLConnection.HTTP_OK) {
                val text = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // There is no HTML check here, so any text that is not JSON throws and comes back
                // as code 500.
                JSONObject(text)
            } else {
                JSONObject().apply { put("code", code); put("msg", "请求失败") }
            }
        } catch (e: Exception) {
            Log.e(TAG, "getWsStatus error", e)
            JSONObject().apply { put("code", 500); put("msg", "网络异常：${e.message}") }
        } finally {
            conn.disconnect()
        }
    }

    suspend fun assignAdmin(roomId: String, ciyuanxiId: String, targetCiyuanxiId: String): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
            put("target_ciyuanxi_id", targetCiyuanxiId)
        }
        // The action sent is add_admin.
        return postSigned("add_admin", body.toString())
    }

    suspend fun removeAdmin(roomId: String, ciyuanxiId: String, targetCiyuanxiId: String): JSONObject {
        val body = JSONObject().apply {
            put("room_id", roomId)
            put("ciyuanxi_id", ciyuanxiId)
            put("target_ciyuanxi_id", targetCiyuanxiId)
        }
        return postSigned("remove_admin", body.toString())
    }

    // ========== 图片上传 ==========
    suspend fun uploadRoomCover(ciyuanxiId: String, file: File): JSONObject = withContext(Dispatchers.IO) {
        // The boundary differs per call through the clock; the same string must appear in the
        // header and between every part written below.
        val boundary = "----WebKitFormBoundary${System.currentTimeMillis()}"
        val urlStr = "$API_BASE?action=upload_room_cover"
        val url = URL(urlStr)
        val conn = url.openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        // Longer timeouts than post, 15 s to connect and 30 s per read, for the file body.
        conn.connectTimeout = 15000
        conn.readTimeout = 30000
        conn.doOutput = true
        // Goes around post, so the multipart body is neither encrypted nor signed and has no
        // X-Sign header.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
        conn.setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")

        try {
            // This stream is not wrapped in use; flush plus the responseCode read finish the
            // request, and disconnect in finally releases it.
            val out = conn.outputStream
            // Each part starts with --boundary and CRLF, and its headers end with an empty line:
            // first the text field ciyuanxi_id, then the file.
            out.write("--$boundary\r\n".toByteArray())
            out.write("Content-Disposition: form-data; name=\"ciyuanxi_id\"\r\n\r\n".toByteArray())
            out.write(ciyuanxiId.toByteArray())
            out.write("\r\n--$boundary\r\n".toByteArray())
            out.write("Content-Disposition: form-data; name=\"file\"; filename=\"${file.name}\"\r\n".toByteArray())
            // The file part is always labelled image/jpeg, whatever the file holds.
            out.write("Content-Type: image/jpeg\r\n\r\n".toByteArray())
            // Copies the whole file into the request stream; the input stream is closed by use
            // once copied.
            file.inputStream().use { it.copyTo(out) }
            // The closing marker ends in -- after the boundary; without it the multipart body has
            // no end.
            out.write("\r\n--$boundary--\r\n".toByteArray())
            out.flush()

            val code = conn.responseCode
            val text = if (code == 200) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                // A non-200 answer with no error stream parses as an empty object, which has no
                // code key.
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "{}"
            }
            JSONObject(text)
        } catch (e: Exception) {
            // Any failure, including text that is not JSON, becomes code 500 with 上传失败 and the
            // message; unlike post, nothing is logged.
            JSONObject().apply { put("code", 500); put("msg", "上传失败：${e.message}") }
        } finally {
            conn.disconnect()
        }
    }

    // ========== 数据模型 ==========
    data class Room(
        val roomId: String,
        val title: String,
        val coverUrl: String,
        val notice: String,
        val ownerNickname: String,
        val ownerAvatarUrl: String,
        val ownerCiyuanxiId: String,
        val onlineCount: Int,
        val adminCount: Int,
        val totalCount: Int,
        val status: Int,
        val currentSongName: String,
        val currentSongSinger: String,
        val currentSongCover: String,
        val createdAt: String,
        val updatedAt: String
    )

    /**
     * Filled by parseRoomDetail from data.room; success keeps its default true there and is set
     * only by getLiveRoomDetail.
     */
    data class RoomDetail(
        val roomId: String,
        val title: String,
        val coverUrl: String,
        val notice: String,
        val description: String,
        val allowMemberPickSong: Boolean,
        val ownerNickname: String,
        val ownerAvatarUrl: String,
        val ownerCiyuanxiId: String,
        val onlineCount: Int,
        val adminCount: Int,
        val status: Int,
        val currentSongName: String,
        val currentSongSinger: String,
        val currentSongCover: String,
        val currentSongUrl: String,
        val currentSongLyrics: String,
        val currentSongDuration: Int,
        val currentSongPosition: Int,
        val currentSongStartedAt: String,
        val currentSongSource: String,
        val currentSongHash: String,
        val currentSongOriginalId: String,
        val currentSongAddedByNickname: String = "",
        val success: Boolean = true
    )

    /**
     * role and onlineStatus hold the server's raw values without mapping.
     */
    data class RoomUser(
        val ciyuanxiId: String,
        val nickname: String,
        val avatarUrl: String,
        val role: String,
        val onlineStatus: Int,
        val joinedAt: String
    )

    /**
     * extra is kept as the raw string and not parsed here.
     */
    data class RoomMessage(
        val id: Long,
        val roomId: String,
        val ciyuanxiId: String,
        val nickname: String,
        val avatarUrl: String,
        val role: String,
        val msgType: String,
        val content: String,
        val extra: String,
        val createdAt: String
    )

    /**
     * One entry of parseRoomPlaylist; addedByCiyuanxiId comes from the added_by_user_id key.
     */
    data class RoomSong(
        val id: Long,
        val songName: String,
        val singer: String,
        val album: String,
        val coverUrl: String,
        val songUrl: String,
        val lyrics: String,
        val duration: Int,
        val source: String,
        val songHash: String,
        val originalId: String,
        val addedByCiyuanxiId: String,
        val addedByNickname: String,
        val playStatus: String,
        val sortOrder: Int,
        val createdAt: String
    )

    // ========== 解析列表 ==========
    fun parseRoomList(json: JSONObject): List<Room> {
        val list = mutableListOf<Room>()
        // A missing data object or list gives an empty list rather than an error, whatever code
        // the answer carries.
        val data = json.optJSONObject("data") ?: return list
        val arr = data.optJSONArray("list") ?: return list
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the result can be shorter than the
            // array.
            val obj = arr.optJSONObject(i) ?: continue
            list.add(Room(
                roomId = obj.optString("room_id"),
                title = obj.optString("title"),
                coverUrl = obj.optString("cover_url"),
                notice = obj.optString("notice"),
                ownerNickname = obj.optString("owner_nickname"),
                ownerAvatarUrl = obj.optString("owner_avatar_url"),
                ownerCiyuanxiId = obj.optString("owner_ciyuanxi_id"),
                onlineCount = obj.optInt("online_count"),
                adminCount = obj.optInt("admin_count"),
                totalCount = obj.optInt("total_count"),
                status = obj.optInt("status"),
                currentSongName = obj.optString("current_song_name"),
                currentSongSinger = obj.optString("current_song_singer"),
                currentSongCover = obj.optString("current_song_cover"),
                createdAt = obj.optString("created_at"),
                updatedAt = obj.optString("updated_at")
            ))
        }
        return list
    }

    /**
     * Returns null when data or data.room is absent; code is not checked here, so the caller
     * decides what a non-zero code means.
     */
    fun parseRoomDetail(json: JSONObject): RoomDetail? {
        val data = json.optJSONObject("data") ?: return null
        val r = data.optJSONObject("room") ?: return null
        return RoomDetail(
            roomId = r.optString("room_id"),
            title = r.optString("title"),
            coverUrl = r.optString("cover_url"),
            notice = r.optString("notice"),
            description = r.optString("description"),
            allowMemberPickSong = r.optInt("allow_member_pick_song") == 1,
            ownerNickname = r.optString("owner_nickname"),
            ownerAvatarUrl = r.optString("owner_avatar_url"),
            ownerCiyuanxiId = r.optString("owner_ciyuanxi_id"),
            onlineCount = r.optInt("online_count"),
            adminCount = r.optInt("admin_count"),
            status = r.optInt("status"),
            currentSongName = r.optString("current_song_name"),
            currentSongSinger = r.optString("current_song_singer"),
            currentSongCover = r.optString("current_song_cover"),
            currentSongUrl = r.optString("current_song_url"),
            currentSongLyrics = r.optString("current_song_lyrics"),
            currentSongDuration = r.optInt("current_song_duration"),
            currentSongPosition = r.optInt("current_song_position"),
            currentSongStartedAt = r.optString("current_song_started_at"),
            currentSongSource = r.optString("current_song_source"),
            currentSongHash = r.optString("current_song_hash"),
            currentSongOriginalId = r.optString("current_song_original_id"),
            currentSongAddedByNickname = r.optString("current_song_added_by_nickname")
        )
    }

    /**
     * Same shape as parseRoomList: data.list, skipping entries that are not objects.
     */
    fun parseRoomUsers(json: JSONObject): List<RoomUser> {
        val list = mutableListOf<RoomUser>()
        val data = json.optJSONObject("data") ?: return list
        val arr = data.optJSONArray("list") ?: return list
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(RoomUser(
                ciyuanxiId = obj.optString("ciyuanxi_id"),
                nickname = obj.optString("nickname"),
                avatarUrl = obj.optString("avatar_url"),
                role = obj.optString("role"),
                onlineStatus = obj.optInt("online_status"),
                joinedAt = obj.optString("joined_at")
            ))
        }
        return list
    }

    /**
     * A missing id reads as 0 through optLong.
     */
    fun parseRoomMessages(json: JSONObject): List<RoomMessage> {
        val list = mutableListOf<RoomMessage>()
        val data = json.optJSONObject("data") ?: return list
        val arr = data.optJSONArray("list") ?: return list
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            list.add(RoomMessage(
                id = obj.optLong("id"),
                roomId = obj.optString("room_id"),
                ciyuanxiId = obj.optString("ciyuanxi_id"),
                nickname = obj.optString("nickname"),
                avatarUrl = obj.optString("avatar_url"),
                role = obj.optString("role"),
                msgType = obj.optString("msg_type"),
                content = obj.optString("content"),
                extra = obj.optString("extra"),
                createdAt = obj.optString("created_at")
            ))
        }
        return list
    }

    fun parseRoomPlaylist(json: JSONObject): List<RoomSong> {
        val list = mutableListOf<RoomSong>()
        val data = json.optJSONObject("data") ?: return list
        val arr = data.optJSONArray("list") ?: return list
        for (i in 0 until arr.length()) {
            val obj = arr.optJSONObject(i) ?: continue
            // The adder's id is read from added_by_user_id, unlike the ciyuanxi_id keys the
            // requests send.
            list.add(RoomSong(
                id = obj.optLong("id"),
                songName = obj.optString("song_name"),
                singer = obj.optString("singer"),
                album = obj.optString("album"),
                coverUrl = obj.optString("cover_url"),
                songUrl = obj.optString("song_url"),
                lyrics = obj.optString("lyrics"),
                duration = obj.optInt("duration"),
                source = obj.optString("source"),
                songHash = obj.optString("song_hash"),
                originalId = obj.optString("original_id"),
                addedByCiyuanxiId = obj.optString("added_by_user_id"),
                addedByNickname = obj.optString("added_by_nickname"),
                playStatus = obj.optString("play_status"),
                sortOrder = obj.optInt("sort_order"),
                createdAt = obj.optString("created_at")
            ))
        }
        return list
    }

    // ========== 听歌排行 ==========
    suspend fun getListenRanking(ciyuanxiId: String, limit: Int = 50, offset: Int = 0): JSONObject {
        // period is always sent as total; only limit and offset vary.
        val body = JSONObject().apply {
            put("ciyuanxi_id", ciyuanxiId)
            put("limit", limit)
            put("offset", offset)
            put("period", "total")
        }
        return postSigned("get_listen_ranking", body.toString())
    }
}
