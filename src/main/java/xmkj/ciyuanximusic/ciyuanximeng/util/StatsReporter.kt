/*
 * Collects device facts once, then sends analytics events as hand-built JSON bodies in signed HTTP
 * POSTs on IO coroutines, and keeps failed sends in a local SQLite table for later retry. init
 * must run first: it fills the device fields, creates the ReportDbHelper and at once starts
 * replaying cached rows, oldest first. Each report method escapes its string inputs, builds a JSON
 * body and passes it to post. post throttles repeats of identical content, signs the request with
 * a timestamp, a nonce and an MD5, and caches the body when the send throws or the server rejects
 * it. reportQuotaDeduct builds its own connection with no sign headers, throttle or cache, and
 * returns the remaining quota through a main-thread callback.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Build
import android.provider.Settings
import android.util.Log

import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

/**
 * 磁源汐统计上报工具
 * 纯协程实现，无需第三方 HTTP 库。
 */
object StatsReporter {

    private const val TAG = "CiyuanxiStats"

    /**
     * Every request appends the event name as the action query parameter, so one endpoint serves
     * all events.
     */
    const val API_BASE = "https://api.stats.example/index.php"

    /**
     * These fields stay empty strings until init runs, so any report sent before init carries
     * empty device values.
     */
    private var deviceId: String = ""
    private var appVersion: String = ""
    private var osVersion: String = ""
    private var deviceModel: String = ""
    private var deviceBrand: String = ""
    /**
     * reportOpen and reportAppOpen share this flag, so whichever runs first sends and the other
     * becomes a no-op for the rest of the process.
     */
    private var hasReportedOpen = false
    /**
     * Stays null until init; cacheReport and flushCachedReports reach it through safe calls, so
     * failures before init are not stored.
     */
    internal var dbHelper: ReportDbHelper? = null

    /**
     * Call this once at startup before any report method; it ends by starting a background replay
     * of earlier failed reports.
     */
    fun init(context: Context) {
        deviceId = getDeviceId(context)
        try {
            val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionName can be null, and a lookup failure lands in the catch below; both give
            // "unknown".
            appVersion = pInfo.versionName ?: "unknown"
        } catch (_: Exception) {
            appVersion = "unknown"
        }
        // Build values are read once here and reused in every body that includes device details.
        osVersion = Build.VERSION.RELEASE
        deviceModel = Build.MODEL
        deviceBrand = Build.BRAND
        dbHelper = ReportDbHelper(context)
        flushCachedReports()
    }

    /**
     * Returns a 32-char hex MD5 of ANDROID_ID. If that value is null, empty, equal to the excluded
     * literal, or throws on read, it uses the MD5 of a random UUID instead. That fallback is not
     * stored, so it differs on each init.
     */
    private fun getDeviceId(context: Context): String {
        return try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
                md5(androidId)
            } else {
                generateUUID()
            }
        } catch (_: Exception) { generateUUID() }
    }

    private fun generateUUID(): String {
        return md5(UUID.randomUUID().toString())
    }

    /**
     * BigInteger(1, …) keeps the number positive, and toString(16) drops leading zeros, which
     * padStart puts back. A digest whose first byte is 0x0a gives 31 hex chars beginning "a",
     * padded to "0a…".
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return BigInteger(1, md.digest(input.toByteArray())).toString(16).padStart(32, '0')
    }

    private const val API_SECRET = "YOUR_API_SECRET"

    /**
     * The parts are joined with no separators in this fixed order, so the receiving side must join
     * them the same way. For timestamp "100", nonce "abcd" and body "{}", the hash input is
     * "100abcd{}" followed by the secret.
     */
    internal fun generateSign(timestamp: String, nonce: String, body: String): String {
        val raw = timestamp + nonce + body + API_SECRET
        return md5(raw)
    }

    // ========== 防刷节流 ==========
    // 记录每个 action+bodyMd5 的最后上报时间戳（毫秒），同内容相同 action 在节流窗口内不重复发
    private val lastReportMap = HashMap<String, Long>()
    /**
     * A duplicate is skipped only when it comes less than this many milliseconds after the last
     * accepted send of the same key.
     */
    private const val THROTTLE_MS = 4000L  // 4秒节流窗口

    /**
     * Runs the throttle check on the caller's thread, then does the network work in a detached
     * coroutine. The caller gets no result, and the outcome shows only in logs, ApiLogger and the
     * cache table.
     */
    private fun post(action: String, bodyJson: String) {
        // The body hash is part of the key, so the same action with different content is never
        // throttled. Two identical searches are, though.
        val throttleKey = "$action:${md5(bodyJson)}"
        val now = System.currentTimeMillis()
        // Example: an identical body at t=0 is sent, at t=3000 it is skipped (3000 < 4000), and at
        // t=4500 it is sent again. A skipped call is neither sent nor cached.
        lastReportMap[throttleKey]?.let { lastTs ->
            if (now - lastTs < THROTTLE_MS) {
                Log.d(TAG, "⏭ $action 节流跳过（${now - lastTs}ms 内已上报过相同内容）")
                return
            }
        }
        // The time is recorded before the request runs, so a send that later fails still blocks
        // identical repeats for the window.
        lastReportMap[throttleKey] = now
        // 清理过期记录
        if (lastReportMap.size > 20) {
            // Pruning runs only above 20 keys and removes entries older than 60 s. If every entry
            // is recent, the map stays above 20 until they age.
            val it = lastReportMap.entries.iterator()
            while (it.hasNext()) {
                if (now - it.next().value > 60_000) it.remove()
            }
        }

        // A new scope for each call is tied to no lifecycle. The request continues even if the
        // caller's screen is gone.
        CoroutineScope(Dispatchers.IO).launch {
            val sendTime = System.currentTimeMillis()
            try {
                // The timestamp is in seconds, while the throttle uses milliseconds.
                val timestamp = (System.currentTimeMillis() / 1000).toString()
                // 16 hex chars from a dashless UUID give a fresh nonce on every attempt, including
                // replays.
                val nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
                // The sign covers the exact body string written below, so the body must not change
                // between signing and writing.
                val sign = generateSign(timestamp, nonce, bodyJson)
                val url = URL("$API_BASE?action=$action")
                Log.d(TAG, "▶ $action 请求: $bodyJson")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("X-Timestamp", timestamp)
                conn.setRequestProperty("X-Nonce", nonce)
                conn.setRequestProperty("X-Sign", sign)
                conn.setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")
                conn.outputStream.use { os ->
                    os.write(bodyJson.toByteArray(Charsets.UTF_8))
                    os.flush()
                }
                val code = conn.responseCode
                // Non-2xx bodies come from errorStream, which can be null. That yields empty text
                // and a JSON code of -1.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val respText = stream?.bufferedReader()?.use { it.readText() } ?: ""
                conn.disconnect()
                val elapsed = System.currentTimeMillis() - sendTime
                val jsonCode = parseJsonCode(respText)
                // ok needs a 2xx status and a JSON code that is either absent or 200; see
                // isSuccessResponse.
                val ok = isSuccessResponse(code, jsonCode)
                Log.d(TAG, "◀ $action 响应[$code] json[code=$jsonCode]: $respText  (${elapsed}ms)")
                // The logged response is cut to its first 250 chars so that large bodies do not
                // flood the log.
                ApiLogger.logCall("上报", action,
                    "$API_BASE?action=$action",
                    ok, "HTTP[$code] json[code=$jsonCode] ${if (respText.length > 250) respText.substring(0, 250) else respText}", "后台")
                // A server rejection is cached just like a transport failure, so it will be
                // replayed on the next init.
                if (!ok) cacheReport(action, bodyJson)
            } catch (e: Exception) {
                Log.e(TAG, "✗ $action 异常: ${e::class.simpleName}: ${e.message}", e)
                ApiLogger.logCall("上报", action, "$API_BASE?action=$action",
                    false, "${e::class.simpleName}: ${e.message}", "后台")
                // Connect, timeout, write and read errors all end here and cache the unchanged
                // body for replay.
                cacheReport(action, bodyJson)
            }
        }
    }

    /**
     * Stores the already-signed-independent body, since a replay makes a new timestamp, nonce and
     * sign. created_at sets the replay order. Database errors are printed and swallowed.
     */
    internal fun cacheReport(action: String, bodyJson: String) {
        try {
            dbHelper?.writableDatabase?.insert(ReportDbHelper.TABLE_NAME, null, ContentValues().apply {
                put(ReportDbHelper.COL_ACTION, action)
                put(ReportDbHelper.COL_BODY, bodyJson)
                put(ReportDbHelper.COL_CREATED_AT, System.currentTimeMillis())
            })
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * 从 JSON 响应字符串中提取 code 字段值
     * @return code 数值，解析失败返回 -1
     */
    internal fun parseJsonCode(respText: String): Int {
        // Blank text skips the JSON parser and counts as "no code".
        if (respText.isBlank()) return -1
        return try {
            // A missing code field gives the -1 default, and text that is not a JSON object throws
            // into the catch. Either way, {"msg":"ok"} and "OK" both return -1.
            org.json.JSONObject(respText).optInt("code", -1)
        } catch (_: Exception) { -1 }
    }

    /**
     * 判断响应是否成功：
     * - HTTP 非 2xx → 失败
     * - HTTP 2xx 且 json code 为 200 或无法解析出 code → 成功
     * - 其他 json code → 失败
     */
    internal fun isSuccessResponse(httpCode: Int, jsonCode: Int): Boolean {
        // Examples: (200, -1) true, (200, 200) true, (200, 500) false, (502, 200) false.
        return httpCode in 200..299 && (jsonCode == -1 || jsonCode == 200)
    }

    /**
     * Called only from init. It sends the cached rows one by one, with no throttle and no
     * re-caching, because a failed row simply stays in the table.
     */
    private fun flushCachedReports() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Without a helper there is nothing to replay.
                val db = dbHelper?.readableDatabase ?: return@launch
                // Sorted by created_at so reports go out in the order they first failed.
                val cursor = db.query(ReportDbHelper.TABLE_NAME,
                    arrayOf(ReportDbHelper.COL_ID, ReportDbHelper.COL_ACTION, ReportDbHelper.COL_BODY),
                    null, null, null, null, "${ReportDbHelper.COL_CREATED_AT} ASC")
                while (cursor.moveToNext()) {
                    val id = cursor.getLong(cursor.getColumnIndexOrThrow(ReportDbHelper.COL_ID))
                    val action = cursor.getString(cursor.getColumnIndexOrThrow(ReportDbHelper.COL_ACTION))
                    val body = cursor.getString(cursor.getColumnIndexOrThrow(ReportDbHelper.COL_BODY))
                    // 补发失败（含异常）时停止本轮补发
                    val success = try {
                        // 使用相同的 sign 逻辑补发
                        val timestamp = (System.currentTimeMillis() / 1000).toString()
                        val nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
                        // The sign is rebuilt with a fresh timestamp and nonce at replay time, not
                        // taken from the first attempt.
                        val sign = generateSign(timestamp, nonce, body!!)
                        val url = URL("$API_BASE?action=$action")
                        val conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        // Replays wait 10 s for connect and for read, against 8 s for live sends.
                        conn.connectTimeout = 10000; conn.readTimeout = 10000
                        conn.doOutput = true
                        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                        conn.setRequestProperty("X-Timestamp", timestamp)
                        conn.setRequestProperty("X-Nonce", nonce)
                        conn.setRequestProperty("X-Sign", sign)
                        conn.setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")
                        conn.outputStream.use {
                            it.write(body.toByteArray(Charsets.UTF_8))
                            it.flush()
                        }
                        val code = conn.responseCode
                        // 读取响应体以校验 json.code
                        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                        val respText = stream?.bufferedReader()?.use { it.readText() } ?: ""
                        conn.disconnect()
                        // The same success rule as post applies, so a 2xx with a non-200 JSON code
                        // keeps the row.
                        isSuccessResponse(code, parseJsonCode(respText))
                    } catch (_: Exception) { false }
                    // 只有成功才删除缓存；失败则保留到下次重试
                    if (success) {
                        // A row is deleted by its id only after success. The first failure stops
                        // the loop, so the rows after it wait for the next init even if they could
                        // succeed, which keeps them in order.
                        dbHelper?.writableDatabase?.delete(ReportDbHelper.TABLE_NAME,
                            "${ReportDbHelper.COL_ID}=?", arrayOf(id.toString()))
                    } else break
                }
                cursor.close()
            } catch (e: Exception) { e.printStackTrace() }
        }
    }

    // ==================== 上报方法 ====================

    fun reportOpen() {
        if (hasReportedOpen) return
        hasReportedOpen = true
        // This body uses only the device fields filled by init, so it is empty of device data if
        // sent earlier.
        post("open", """{
            "device_id": "$deviceId",
            "app_version": "$appVersion",
            "os_version": "$osVersion",
            "device_model": "$deviceModel"
        }""".trimIndent())
    }

    /**
     * Sets the same flag as reportOpen, so at most one of the two open events goes out per
     * process, and it also carries the listening totals.
     */
    fun reportAppOpen(listenDurationSec: Int, uniqueSongsCount: Int) {
        if (hasReportedOpen) return
        hasReportedOpen = true
        // The session id is read at call time and is sent as an empty string when no user is
        // logged in.
        val ciyuanxiId = UserSession.ciyuanxiId
        post("app_open", """{
            "device_id": "$deviceId",
            "app_version": "$appVersion",
            "os_version": "$osVersion",
            "device_model": "$deviceModel",
            "ciyuanxi_id": "$ciyuanxiId",
            "listen_duration": $listenDurationSec,
            "unique_songs_count": $uniqueSongsCount
        }""".trimIndent())
    }

    fun reportSearch(keyword: String, source: String = "", resultCount: Int = 0) {
        // Backslashes are escaped before quotes. Reversing the order would double the backslash
        // added for each quote. Example: a"b becomes a\"b.
        val safeKeyword = keyword.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSource = source.replace("\\", "\\\\").replace("\"", "\\\"")
        post("search", """{
            "device_id": "$deviceId",
            "keyword": "$safeKeyword",
            "source": "$safeSource",
            "result_count": $resultCount
        }""".trimIndent())
    }

    /**
     * Booleans are sent as 1 or 0 under status. The other string fields go through the same
     * backslash-then-quote escaping.
     */
    fun reportSourceCall(sourceName: String, action: String, songName: String = "", singer: String = "", success: Boolean, resultStatus: String = "", errorMsg: String = "", durationMs: Int = 0) {
        val safeSource = sourceName.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeAction = action.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSong = songName.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSinger = singer.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeResult = resultStatus.replace("\\", "\\\\").replace("\"", "\\\"")
        // In the error text, newlines become spaces, so a multi-line message arrives as one line.
        val safeError = errorMsg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")
        val successInt = if (success) 1 else 0
        post("source_call", """{
            "device_id": "$deviceId",
            "source_name": "$safeSource",
            "action": "$safeAction",
            "song_name": "$safeSong",
            "singer": "$safeSinger",
            "status": $successInt,
            "result_status": "$safeResult",
            "error_msg": "$safeError",
            "duration_ms": $durationMs
        }""".trimIndent())
    }

    /**
     * Reports the URL and lyric lookups for one song in a single request, each with its own
     * status, duration and error text.
     */
    fun reportSourceCallBatch(sourceName: String, songName: String, singer: String, urlSuccess: Boolean, urlDurationMs: Int, urlErrorMsg: String, lyricSuccess: Boolean, lyricDurationMs: Int, lyricErrorMsg: String) {
        val safeSource = sourceName.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSong = songName.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSinger = singer.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeUrlErr = urlErrorMsg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")
        val safeLyricErr = lyricErrorMsg.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")
        val urlS = if (urlSuccess) 1 else 0
        val lyricS = if (lyricSuccess) 1 else 0
        post("source_call_batch", """{
            "device_id": "$deviceId",
            "source_name": "$safeSource",
            "song_name": "$safeSong",
            "singer": "$safeSinger",
            "url_status": $urlS,
            "url_duration_ms": $urlDurationMs,
            "url_error_msg": "$safeUrlErr",
            "lyric_status": $lyricS,
            "lyric_duration_ms": $lyricDurationMs,
            "lyric_error_msg": "$safeLyricErr"
        }""".trimIndent())
    }

    /**
     * Login attempts are reported whether they succeed or fail; status is 1 or 0.
     */
    fun reportLogin(userId: String, username: String, success: Boolean) {
        val safeUserId = userId.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeUsername = username.replace("\\", "\\\\").replace("\"", "\\\"")
        val successInt = if (success) 1 else 0
        post("login", """{
            "device_id": "$deviceId",
            "user_id": "$safeUserId",
            "username": "$safeUsername",
            "status": $successInt
        }""".trimIndent())
    }

    /**
     * Unlike the other reports, this body carries the brand and a fixed platform field along with
     * the usual device details.
     */
    fun reportError(errorType: String, errorMessage: String, errorStack: String = "", page: String = "") {
        val safeErrorType = errorType.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ")
        // Message and stack turn newline, CR and tab into JSON escapes, so stack traces keep their
        // line breaks. The error type instead collapses newlines to spaces.
        val safeErrorMessage = errorMessage.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        val safeErrorStack = errorStack.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")
        val safePage = page.replace("\\", "\\\\").replace("\"", "\\\"")
        post("error", """{
            "device_id": "$deviceId",
            "app_version": "$appVersion",
            "os_version": "$osVersion",
            "device_model": "$deviceModel",
            "device_brand": "$deviceBrand",
            "platform": "android",
            "error_type": "$safeErrorType",
            "error_message": "$safeErrorMessage",
            "error_stack": "$safeErrorStack",
            "page": "$safePage"
        }""".trimIndent())
    }

    /**
     * Sends only a count of characters, never the input text.
     */
    fun reportInputStats(charCount: Int) {
        post("input_stats", """{
            "device_id": "$deviceId",
            "char_count": $charCount
        }""".trimIndent())
    }

    /**
     * 用户行为统计上报
     *
     * @param track 当前曲目信息
     * @param action 行为类型
     * @param listenDurationSec 本次播放时长(秒)
     * @param playCount 该歌累积播放次数
     * @param totalListenDurationSec 总播放时长(秒)
     * @param playStartMs 播放开始时间(毫秒时间戳)
     * @param playEndMs 播放结束时间(毫秒时间戳)
     */
    fun reportUserBehavior(
        track: MusicPlayer.TrackInfo,
        action: String,
        listenDurationSec: Int,
        playCount: Int,
        totalListenDurationSec: Int,
        playStartMs: Long,
        playEndMs: Long
    ) {
        // ciyuanxi_id is empty when no user is logged in; the event is still sent under the device
        // id.
        val ciyuanxiId = UserSession.ciyuanxiId
        val safeSongName = track.name.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSinger = track.artist.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSource = track.source.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSongHash = track.hash.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSongId = track.id.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeAction = action.replace("\\", "\\\\").replace("\"", "\\\"")
        val startTimeStr = formatTimestamp(playStartMs)
        // An end time of 0 or less is sent as an empty string, for example while a track is still
        // playing.
        val endTimeStr = if (playEndMs > 0) formatTimestamp(playEndMs) else ""
        // user_listen_duration comes from PlaybackTracker's running total, which is separate from
        // the per-song totalListenDurationSec argument.
        val userTotalListenDuration = PlaybackTracker.totalListenSec
        post("report_user_behavior", """{
            "device_id": "$deviceId",
            "ciyuanxi_id": "$ciyuanxiId",
            "song_id": "$safeSongId",
            "song_name": "$safeSongName",
            "singer": "$safeSinger",
            "song_hash": "$safeSongHash",
            "source": "$safeSource",
            "action": "$safeAction",
            "play_count": $playCount,
            "listen_duration": $listenDurationSec,
            "total_listen_duration": $totalListenDurationSec,
            "user_listen_duration": $userTotalListenDuration,
            "play_start_time": "$startTimeStr",
            "play_end_time": "$endTimeStr"
        }""".trimIndent())
    }

    /**
     * 专属母带 / 下载券扣减服务器上报
     *
     * 调 server api：action=deduct_master_quota
     *
     * @param reason       扣减原因
     * @param songName     歌名
     * @param singer       歌手
     * @param masterType   母带类型（可为空）
     * @param deductCount  本次扣减数量（默认 1，最小为 1）
     * @param onRemaining  扣减成功后回调剩余总可用额度（已自动 update UserSession）
     *                     失败时回调 -1
     */
    fun reportQuotaDeduct(
        reason: String,
        songName: String = "",
        singer: String = "",
        masterType: String = "",
        deductCount: Int = 1,
        onRemaining: ((Int) -> Unit)? = null
    ) {
        // Runs only with a logged-in session id, because the quota belongs to that account rather
        // than to the device.
        val ciyuanxiId = UserSession.ciyuanxiId
        if (ciyuanxiId.isEmpty()) {
            // 未登录：直接回调 -1，不发请求
            Log.d(TAG, "⏭ reportQuotaDeduct 跳过：未登录")
            onRemaining?.invoke(-1)
            return
        }
        // Counts of 0 or less are raised to 1, so -3 deducts 1.
        val safeDeductCount = deductCount.coerceAtLeast(1)
        val safeSongName = songName.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeSinger = singer.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeReason = reason.replace("\\", "\\\\").replace("\"", "\\\"")
        val safeMasterType = masterType.replace("\\", "\\\\").replace("\"", "\\\"")
        val bodyJson = """{
            "ciyuanxi_id": "$ciyuanxiId",
            "deduct_count": $safeDeductCount,
            "reason": "$safeReason",
            "song_name": "$safeSongName",
            "singer": "$safeSinger",
            "master_type": "$safeMasterType"
        }""".trimIndent()
        // Unlike post, this path has no throttle and no cache, so a failed deduction is not
        // retried.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val conn = java.net.URL(
                    "$API_BASE?action=deduct_master_quota"
                ).openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "POST"
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Only the content type is set here. None of the timestamp, nonce or sign headers
                // used by post are added.
                conn.outputStream.use { it.write(bodyJson.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val respText = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.bufferedReader()?.use { it.readText() } ?: ""
                conn.disconnect()
                Log.d(TAG, "✓ 母带下载券扣减上报响应[$code]: $respText")
                // 解析 data.remaining_quota — code=200 且 data 存在 → 扣减成功
                var remaining = -1
                try {
                    val root = org.json.JSONObject(respText)
                    // optInt with no default gives 0 when code is missing, so only an explicit 200
                    // is treated as success.
                    if (root.optInt("code") == 200) {
                        val data = root.optJSONObject("data")
                        if (data != null) remaining = data.optInt("remaining_quota", -1)
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "解析扣减响应失败: ${e.message}")
                }
                // A remaining quota of 0 still counts as success. -1 means the response had no
                // usable data.remaining_quota.
                if (remaining >= 0) {
                    // The session is updated before the callback, so the callback sees the new
                    // quota in UserSession.
                    UserSession.updateMasterQuota(remaining)
                    // Callbacks run on Main so UI code can use them directly. Success, failure and
                    // exceptions each invoke the callback exactly once.
                    withContext(kotlinx.coroutines.Dispatchers.Main) { onRemaining?.invoke(remaining) }
                } else {
                    withContext(kotlinx.coroutines.Dispatchers.Main) { onRemaining?.invoke(-1) }
                }
            } catch (e: Exception) {
                // Network or read errors leave the session quota unchanged.
                Log.w(TAG, "母带下载券扣减上报异常: ${e.message}")
                // 异常也回调 -1
                withContext(kotlinx.coroutines.Dispatchers.Main) { onRemaining?.invoke(-1) }
            }
        }
    }

    /**
     * 听歌统计上报
     *
     * @param listenDurationSec 当前用户总听歌时间(秒)
     * @param uniqueSongsCount 当前用户总听歌首数
     */
    fun reportListenStats(listenDurationSec: Int, uniqueSongsCount: Int) {
        // Unlike reportAppOpen, this event has no once-per-process guard; only post's 4 s throttle
        // limits it.
        val ciyuanxiId = UserSession.ciyuanxiId
        post("report_listen_stats", """{
            "device_id": "$deviceId",
            "ciyuanxi_id": "$ciyuanxiId",
            "listen_duration": $listenDurationSec,
            "unique_songs_count": $uniqueSongsCount
        }""".trimIndent())
    }

    /**
     * 格式化时间戳为 yyyy-MM-dd HH:mm:ss 字符串，使用 Asia/Shanghai 时区
     */
    private fun formatTimestamp(ms: Long): String {
        // Zero or negative input gives an empty string rather than a formatted time.
        if (ms <= 0) return ""
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe,
        // between threads. The zone is fixed, so output does not depend on the device zone.
        val sdf = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.CHINA)
        sdf.timeZone = java.util.TimeZone.getTimeZone("Asia/Shanghai")
        return sdf.format(java.util.Date(ms))
    }

    /**
     * Backs the retry cache in its own database file at schema version 1.
     */
    internal class ReportDbHelper(context: Context) : SQLiteOpenHelper(context, "ciyuanxi_reports.db", null, 1) {
        companion object {
            const val TABLE_NAME = "pending_reports"
            const val COL_ID = "_id"
            const val COL_ACTION = "action"
            const val COL_BODY = "body"
            const val COL_CREATED_AT = "created_at"
        }
        override fun onCreate(db: SQLiteDatabase) {
            // All columns except the id are NOT NULL, so cached rows always have an action, a body
            // and a time.
            db.execSQL("""
                CREATE TABLE $TABLE_NAME (
                    $COL_ID INTEGER PRIMARY KEY AUTOINCREMENT,
                    $COL_ACTION TEXT NOT NULL,
                    $COL_BODY TEXT NOT NULL,
                    $COL_CREATED_AT INTEGER NOT NULL
                )
            """.trimIndent())
        }
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Any version change drops the table, discarding all pending reports before the table
            // is recreated empty.
            db.execSQL("DROP TABLE IF EXISTS $TABLE_NAME"); onCreate(db)
        }
    }
}
