/*
 * Wraps calls to one PHP endpoint, chosen by an action query parameter, and turns every reply into
 * a JSONObject or a small result type. Writes go through post, which stamps each request with a
 * seconds timestamp, a 16-character nonce and an MD5 signature over timestamp, nonce, body and the
 * shared secret, tries to encrypt the body with CryptoUtil, and decrypts the reply when the server
 * flags it. Reads needing neither go through get. Both paths fold exceptions and HTML error pages
 * into JSON with code 500, so the public wrappers only inspect code and data. The suspend wrappers
 * move work onto Dispatchers.IO, while the plain ones block their caller.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 应用层 API 通信服务
 * 请求签名 + 加密传输
 *
 * 请求头：X-Timestamp / X-Nonce / X-Sign / X-Encrypted-IV
 * 1. timestamp + nonce + bodyData + secretKey → MD5 签名
 * 2. POST body 为加密后的密文（加密失败时为明文）
 * 3. 响应头 X-Encrypted-Response=1 时，用 X-Response-IV 解密响应
 */
object AppApiService {

    /**
     * Every request URL is this base plus ?action=<name>; API_SECRET is both the suffix of the
     * signed string and the key handed to CryptoUtil for encryption and decryption.
     */
    private const val API_BASE = "https://api.musicapp.example/index.php"
    private const val API_SECRET = "YOUR_API_SECRET"

    // ============ 设备 ID 生成 ============

    /** 缓存的设备 ID */
    private var deviceId: String = ""

    /**
     * 初始化设备 ID（App 启动时调用）
     * 优先 Android ID，失败用 UUID
     */
    fun init(context: android.content.Context) {
        // Overwrites the cached ID on each call; until this runs the field holds an empty string.
        deviceId = getDeviceId(context)
    }

    /**
     * 生成设备唯一标识
     * @return MD5 哈希的设备 ID
     */
    private fun getDeviceId(context: android.content.Context): String {
        return try {
            val androidId = android.provider.Settings.Secure.getString(
                context.contentResolver,
                android.provider.Settings.Secure.ANDROID_ID
            )
            // A null, empty, or this one fixed Android ID value is treated as unusable and
            // replaced by a random hashed UUID, so such devices get a different ID on every init.
            if (androidId.isNullOrEmpty() || androidId == "9774d56d682e549c") {
                generateUUID()
            } else {
                md5(androidId)
            }
        } catch (e: Exception) {
            // Any exception while reading the setting also falls back to a random hashed UUID.
            generateUUID()
        }
    }

    /**
     * 生成 UUID 并 MD5 哈希
     */
    private fun generateUUID(): String {
        return md5(java.util.UUID.randomUUID().toString())
    }

    /**
     * MD5 哈希
     */
    private fun md5(input: String): String {
        val md = java.security.MessageDigest.getInstance("MD5")
        val bytes = md.digest(input.toByteArray())
        // BigInteger drops leading zero nibbles, so a digest whose first byte is 0x0f prints as 31
        // hex digits; padStart restores the fixed 32-character lowercase form, and signum 1 keeps
        // the value non-negative.
        return java.math.BigInteger(1, bytes).toString(16).padStart(32, '0')
    }

    // ============ 签名生成 ============

    private fun generateSign(timestamp: String, nonce: String, body: String): String {
        // 签名串后追加 API_SECRET
        val raw = "$timestamp$nonce$body$API_SECRET"
        // The server must join the same four parts in the same order with no separators; e.g.
        // timestamp 1234, nonce abcd and body {} give the MD5 of "1234abcd{}" followed by the
        // secret.
        return md5(raw)
    }

    // ============ HTTP 请求 ============

    /**
     * 发送 POST 请求，自动加密 payload + 签名
     * @param action API 路由名（如 "get_latest_version"）
     * @param bodyJson JSON 请求体
     * @return 解析后的 JSONObject（已解密）
     */
    private fun post(action: String, bodyJson: String): JSONObject {
        // Whole seconds as a decimal string: 1234567 ms becomes "1234".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // A dashless UUID is 32 hex characters; keeping the first 16 gives a fresh nonce per call.
        val nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16)

        // 尝试加密 body，失败降级为明文（并对实际发出的明文正确签名）
        val (toSend, iv) = try {
            // The pair is (body to send, IV); on an encryption exception the IV is empty, and that
            // empty IV is what every later step checks to decide whether the request counts as
            // encrypted.
            CryptoUtil.encrypt(bodyJson, API_SECRET)
        } catch (_: Exception) {
            Pair(bodyJson, "")
        }
        // 签名基于实际发出的 body（加密时对密文签名，明文时对明文签名）
        val signBody = if (iv.isNotEmpty()) toSend else bodyJson
        // The signed string and the bytes written below are the same signBody, so signature and
        // payload match whichever branch was taken.
        val sign = generateSign(timestamp, nonce, signBody)

        // Connect and read each time out after 10 seconds; X-Encrypted-IV is sent only when
        // encryption succeeded, which tells the server whether the body is ciphertext.
        val conn = (URL("$API_BASE?action=$action").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 10000
            readTimeout = 10000
            doOutput = true
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
            setRequestProperty("X-Timestamp", timestamp)
            setRequestProperty("X-Nonce", nonce)
            setRequestProperty("X-Sign", sign)
            if (iv.isNotEmpty()) {
                setRequestProperty("X-Encrypted-IV", iv)
            }
            setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")
        }

        // Writing to outputStream starts the exchange; use closes the stream before responseCode
        // is read, which completes the request.
        return try {
            // 发送请求体
            conn.outputStream.use { os ->
                os.write(signBody.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            // 读取响应
            val responseCode = conn.responseCode
            val raw = if (responseCode == 200) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                // On a non-200 code the body comes from errorStream; when that is null a JSON
                // string carrying the HTTP code is built, e.g. a 404 with no body yields code 404
                // and msg 请求失败.
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "{\"code\":$responseCode,\"msg\":\"请求失败\"}"
            }

            // 解密响应
            val encRes = conn.getHeaderField("X-Encrypted-Response") == "1"
            val respIV = conn.getHeaderField("X-Response-IV") ?: ""
            // Decryption runs only when X-Encrypted-Response is exactly "1" and X-Response-IV is
            // non-empty; if CryptoUtil.decrypt returns null, the undecrypted text is parsed
            // instead.
            val decrypted = if (encRes && respIV.isNotEmpty()) {
                CryptoUtil.decrypt(raw, respIV, API_SECRET) ?: raw
            } else raw

            // 服务端返回 HTML 错误页时，避免抛 JSONException 崩溃
            if (decrypted.trim().startsWith("<")) {
                // A body starting with '<' after trimming is taken as an HTML page and replaced by
                // code 500 before JSONObject parsing is tried.
                return JSONObject().apply {
                    put("code", 500)
                    put("msg", "服务器返回异常，请稍后重试")
                }
            }
            // Any other non-JSON text throws here and is caught below.
            JSONObject(decrypted)
        } catch (e: Exception) {
            // Exceptions from connecting, I/O or parsing all become code 500 with the exception
            // message, so post itself does not throw for these.
            JSONObject().apply {
                put("code", 500)
                put("msg", "网络异常：${e.message}")
            }
        } finally {
            // Runs after both the normal return and the early HTML return, so the connection is
            // released on every path.
            conn.disconnect()
        }
    }

    /**
     * 在 IO 线程发送签名加密的 POST 请求
     * @param action API 路由名
     * @param bodyJson JSON 请求体
     * @return 解析后的 JSONObject（已解密）
     */
    suspend fun postSigned(action: String, bodyJson: String): JSONObject = withContext(Dispatchers.IO) {
        // post blocks on network I/O, so this wrapper moves it off the caller's dispatcher.
        post(action, bodyJson)
    }

    /**
     * 发送 GET 请求（无加密无签名）
     */
    private fun get(action: String): JSONObject {
        // Unlike post, no timestamp, nonce, signature or IV header is sent and the response is
        // never decrypted.
        val conn = (URL("$API_BASE?action=$action").openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 10000
            readTimeout = 10000
            setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")
        }
        return try {
            val responseCode = conn.responseCode
            val raw = if (responseCode == 200) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                conn.errorStream?.bufferedReader()?.use { it.readText() } ?: "{\"code\":$responseCode,\"msg\":\"请求失败\"}"
            }
            // Released as soon as the body is read; the catch branch disconnects separately
            // because there is no finally here.
            conn.disconnect()
            // 服务端返回 HTML 错误页时，避免抛 JSONException 崩溃
            if (raw.trim().startsWith("<")) {
                JSONObject().apply {
                    put("code", 500)
                    put("msg", "服务器返回异常，请稍后重试")
                }
            } else {
                JSONObject(raw)
            }
        } catch (e: Exception) {
            conn.disconnect()
            JSONObject().apply {
                put("code", 500)
                put("msg", "网络异常：${e.message}")
            }
        }
    }

    // ============ 公开 API ============

    /** 版本状态枚举 */
    enum class VersionStatus(val value: String) {
        /**
         * value mirrors the server's status strings, though getVersionStatus matches the literal
         * strings directly rather than reading this field.
         */
        NORMAL("normal"),            // 正常
        DISABLED("disabled"),        // 禁用
        CRASH("crash"),              // 崩溃
        FORCE_UPDATE("force_update"),// 强制升级
        GROUP_UPDATE("group_update"),// 群组升级
        UPDATE("update")             // 升级
    }

    /**
     * 版本状态解析结果
     */
    data class VersionInfo(
        val status: VersionStatus,
        val latestVersion: String = "",
        val updateContent: String = "",
        val downloadUrl: String = "",
        val fileSize: Long = 0,
        val message: String = ""
    )

    /**
     * 获取版本状态（含升级/强制升级判定）
     * 调用服务端 get_version_status 接口
     * @param currentVersion 当前 App 版本号（如 "1.0.0"）
     * @return VersionInfo 版本状态信息
     */
    suspend fun getVersionStatus(currentVersion: String): VersionInfo = withContext(Dispatchers.IO) {
        try {
            val json = post("get_version_status", """{"version":"$currentVersion","platform":"mobile"}""")
            // Any outcome other than code 200 with a data object, including a network error turned
            // into code 500, resolves to NORMAL, so callers cannot tell a failed check from a
            // normal version.
            if (json.optInt("code") == 200) {
                val data = json.optJSONObject("data") ?: return@withContext VersionInfo(status = VersionStatus.NORMAL)
                val statusStr = data.optString("status", "normal")
                // Unrecognized or missing status strings fall back to NORMAL; e.g. "beta" maps to
                // NORMAL.
                val status = when (statusStr) {
                    "disabled" -> VersionStatus.DISABLED
                    "crash" -> VersionStatus.CRASH
                    "force_update" -> VersionStatus.FORCE_UPDATE
                    "group_update" -> VersionStatus.GROUP_UPDATE
                    "update" -> VersionStatus.UPDATE
                    else -> VersionStatus.NORMAL
                }
                // Missing fields default to empty strings and a file size of 0.
                VersionInfo(
                    status = status,
                    latestVersion = data.optString("latest_version", ""),
                    updateContent = data.optString("update_content", ""),
                    downloadUrl = data.optString("download_url", ""),
                    fileSize = data.optLong("file_size", 0),
                    message = data.optString("message", "")
                )
            } else {
                VersionInfo(status = VersionStatus.NORMAL)
            }
        } catch (e: Exception) {
            VersionInfo(status = VersionStatus.NORMAL)
        }
    }

    /**
     * 获取安装包下载 URL
     * @param platform 平台标识（默认 mobile）
     * @return 下载链接字符串，失败返回空字符串
     */
    suspend fun getDownloadUrl(platform: String = "mobile"): String = withContext(Dispatchers.IO) {
        try {
            val json = post("get_download_url", """{"platform":"$platform"}""")
            if (json.optInt("code") == 200) {
                // Yields an empty string when code isn't 200, data is absent, or download_url is
                // missing.
                json.optJSONObject("data")?.optString("download_url", "") ?: ""
            } else ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 获取最新版本信息
     * 仅读取 version/content/download_url/file_size 等元数据，
     * 状态固定为 NORMAL，版本状态判定走 getVersionStatus()
     */
    suspend fun getLatestVersion(): VersionInfo = withContext(Dispatchers.IO) {
        try {
            val json = post("get_latest_version", "{}")
            if (json.optInt("code") == 200) {
                // This route names its fields version and content, unlike latest_version and
                // update_content in get_version_status; message stays empty.
                val data = json.optJSONObject("data") ?: return@withContext VersionInfo(status = VersionStatus.NORMAL)
                VersionInfo(
                    status = VersionStatus.NORMAL,
                    latestVersion = data.optString("version", ""),
                    updateContent = data.optString("content", ""),
                    downloadUrl = data.optString("download_url", ""),
                    fileSize = data.optLong("file_size", 0)
                )
            } else {
                VersionInfo(status = VersionStatus.NORMAL)
            }
        } catch (e: Exception) {
            VersionInfo(status = VersionStatus.NORMAL)
        }
    }

    /**
     * 发送邮箱验证码
     * @param email 目标邮箱
     * @param type 验证码类型（默认 register）
     * @return API 结果
     */
    fun sendVerifyCode(email: String, type: String = "register"): ApiResult {
        // This and the account calls below are not suspend functions and call post directly, so
        // they block the calling thread; on Android's main thread the network check throws, which
        // post turns into a code 500 result. Only double quotes in the email are
        // backslash-escaped, and type is inserted as given.
        val safeEmail = email.replace("\"", "\\\"")
        val json = post("send_verify_code", """{"email":"$safeEmail","type":"$type"}""")
        // success is true only for code 200; optInt gives 0 when code is absent, so a reply
        // without code counts as a failure with code 0, and a missing msg becomes 未知错误.
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = null
        )
    }

    /**
     * 注册用户
     * @param username 用户名
     * @param password 密码
     * @param email 邮箱
     * @param verifyCode 邮箱验证码
     * @return API 结果
     */
    fun register(username: String, password: String, email: String, verifyCode: String): ApiResult {
        // 转义用户输入中的引号，避免破坏 JSON 结构
        val safeUsername = username.replace("\"", "\\\"")
        val safeEmail = email.replace("\"", "\\\"")
        val safeCode = verifyCode.replace("\"", "\\\"")
        // The password goes through JSONObject.quote, which supplies its own surrounding quotes
        // and also escapes backslashes and control characters, so the template places it without
        // quotes; trimIndent only strips the shared indentation.
        val json = post("register", """{
            "username":"$safeUsername",
            "password":${JSONObject.quote(password)},
            "email":"$safeEmail",
            "verify_code":"$safeCode"
        }""".trimIndent())
        // Unlike sendVerifyCode and resetPassword, this result keeps the server's data object.
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 用户登录
     * @param username 用户名
     * @param password 密码
     */
    fun userLogin(username: String, password: String): ApiResult {
        // 转义用户名中的引号，避免破坏 JSON 结构
        val safeUsername = username.replace("\"", "\\\"")
        // Same escaping split as register: username has only quotes escaped, the password is fully
        // quoted by JSONObject.quote.
        val json = post("user_login", """{"username":"$safeUsername","password":${JSONObject.quote(password)}}""")
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 重置密码（邮箱验证码验证）
     * @param email 邮箱
     * @param verifyCode 邮箱验证码
     * @param newPassword 新密码
     */
    fun resetPassword(email: String, verifyCode: String, newPassword: String): ApiResult {
        // 转义输入中的引号，避免破坏 JSON 结构
        val safeEmail = email.replace("\"", "\\\"")
        val safeCode = verifyCode.replace("\"", "\\\"")
        // new_password is quoted by JSONObject.quote, while email and code only have double quotes
        // escaped.
        val json = post("reset_password", """{
            "email":"$safeEmail",
            "verify_code":"$safeCode",
            "new_password":${JSONObject.quote(newPassword)}
        }""".trimIndent())
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = null
        )
    }

    /**
     * 邮箱验证码登录
     * @param email 邮箱
     * @param verifyCode 邮箱验证码
     * @return API 结果
     */
    fun loginByCode(email: String, verifyCode: String): ApiResult {
        // 转义输入中的引号，避免破坏 JSON 结构
        val safeEmail = email.replace("\"", "\\\"")
        val safeCode = verifyCode.replace("\"", "\\\"")
        // No password is sent; the email and code pair alone is the credential for this route.
        val json = post("login_by_code", """{"email":"$safeEmail","verify_code":"$safeCode"}""")
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 扫码登录 TV 端
     * @param code 设备扫码登录码
     * @param ciyuanxiId 手机端的用户 ID
     */
    fun scanTvLogin(code: String, ciyuanxiId: String): ApiResult {
        val safeCode = code.replace("\"", "\\\"")
        val safeCid = ciyuanxiId.replace("\"", "\\\"")
        // Sends the same body shape as confirmTvLogin; the two steps differ only by action name,
        // so the server tells scan from confirm by route.
        val json = post("scan_tv_login", """{"code":"$safeCode","ciyuanxi_id":"$safeCid"}""")
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 扫码确认登录 TV 端
     * @param code 设备扫码登录码
     * @param ciyuanxiId 手机端的用户 ID
     */
    fun confirmTvLogin(code: String, ciyuanxiId: String): ApiResult {
        val safeCode = code.replace("\"", "\\\"")
        val safeCid = ciyuanxiId.replace("\"", "\\\"")
        val json = post("confirm_tv_login", """{"code":"$safeCode","ciyuanxi_id":"$safeCid"}""")
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 获取音乐源启用状态
     * @return true=音乐可用，false=音乐不可用（查询失败时默认 true）
     */
    suspend fun isSourceEnabled(): Boolean = withContext(Dispatchers.IO) {
        try {
            // Uses the unsigned get path; only an explicit is_enabled false inside a code-200
            // reply disables the source, since optBoolean defaults to true and every failure also
            // returns true.
            val json = get("get_source_status")
            if (json.optInt("code") == 200) {
                json.optJSONObject("data")?.optBoolean("is_enabled", true) ?: true
            } else {
                true // 查询失败时默认允许使用
            }
        } catch (e: Exception) {
            true
        }
    }

    /**
     * API 操作结果（通用）
     */
    data class ApiResult(
        val success: Boolean,
        val code: Int,
        val msg: String,
        val data: JSONObject? = null
    )
}
