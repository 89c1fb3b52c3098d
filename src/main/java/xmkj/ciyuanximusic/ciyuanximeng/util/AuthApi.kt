/*
 * Wraps the backend's JSON-over-HTTP endpoints for accounts, verification codes, profiles, version
 * checks and file uploads, and returns each outcome as an ApiResult. Most public methods build a
 * JSON body string with escapeJson and send it through post. post adds timestamp, nonce and MD5
 * signature headers and turns any failure into a JSON object with code and msg; the caller then
 * maps code 200 to success. The two upload methods go through uploadFile instead, which streams a
 * multipart form without signature headers and reshapes the data field so extractFileUrl can read
 * a URL from it. Both request paths block the calling thread until the response is read.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.provider.Settings
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.OutputStreamWriter
import java.math.BigInteger
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONObject

/**
 * 后端 API 封装
 *
 * 功能:
 * - 用户注册 / 登录 / 找回密码
 * - 邮箱验证码发送
 * - 版本状态检测
 * - 签名校验（MD5(timestamp + nonce + body + secret)）
 */
object AuthApi {

    private const val API_BASE = "https://api.music-backend.example/index.php"
    /**
     * Appended to the body in generateSign; the server must hold the same value for the X-Sign
     * header to match.
     */
    private const val API_SECRET = "YOUR_API_SECRET"

    // 设备ID，由 init() 设置
    private var deviceId: String = ""

    /**
     * Computes the device ID once and keeps it in deviceId, which stays an empty string until this
     * runs.
     */
    fun init(context: Context) {
        deviceId = getDeviceId(context)
    }

    /**
     * 设备ID获取
     * 优先用 ANDROID_ID，如果为空或无效则生成随机UUID
     */
    private fun getDeviceId(context: Context): String {
        // Either branch yields a 32-character lowercase hex MD5 string, so the stored ID has a
        // fixed length whether it came from ANDROID_ID or from a random UUID.
        return try {
            val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // A null or empty ANDROID_ID, or this one listed value, is treated as unusable and
            // replaced by a random ID that differs on every call.
            if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
                // 有效的设备ID，进行MD5处理
                md5(androidId)
            } else {
                generateUUID()  // 生成随机UUID，确保唯一
            }
        } catch (e: Exception) {
            generateUUID()  // 这里也生成随机ID，确保唯一性
        }
    }

    /**
     * 生成随机UUID（用于设备ID唯一性）
     */
    private fun generateUUID(): String {
        val uuid = java.util.UUID.randomUUID().toString()
        // 转为MD5固定长度
        return md5(uuid)
    }

    // ==================== 加密工具 ====================

    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // BigInteger drops leading zero digits, so padStart restores the width: a digest whose
        // first byte is 0x0a prints as 31 hex chars, and one '0' is added in front.
        return BigInteger(1, digest).toString(16).padStart(32, '0')
    }

    /**
     * 生成请求签名
     * MD5(timestamp + nonce + body + secret)
     */
    private fun generateSign(timestamp: String, nonce: String, body: String): String {
        // Plain concatenation with no separators: timestamp "100", nonce "ab" and body "{}" hash
        // "100ab{}" followed by the secret. The body must therefore be the exact string that post
        // later writes to the connection.
        val raw = (timestamp + nonce + body + API_SECRET)
        return md5(raw)
    }

    // 转义 JSON 字符串中的特殊字符
    private fun escapeJson(value: String): String {
        // quote returns the escaped text wrapped in double quotes; the substring strips those two
        // quotes. For example, a"b becomes a\"b, ready to paste between quotes in a hand-built
        // JSON template.
        val quoted = JSONObject.quote(value)
        return quoted.substring(1, quoted.length - 1)
    }

    // ==================== 网络请求 ====================

    /**
     * 发送 POST 请求（JSON格式）
     */
    private fun post(action: String, bodyJson: String): JSONObject {
        // Whole seconds since the epoch, e.g. 12345678 ms becomes "12345".
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        // A UUID has 32 hex chars once the dashes are removed; the first 16 become the per-request
        // nonce.
        val nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16)
        val sign = generateSign(timestamp, nonce, bodyJson)

        // action is placed into the query string without encoding; every caller in this object
        // passes a fixed lowercase name.
        val url = URL("$API_BASE?action=$action")
        val conn = url.openConnection() as HttpURLConnection

        conn.requestMethod = "POST"
        conn.connectTimeout = 10000
        conn.readTimeout = 10000
        conn.doOutput = true

        // 设置请求头（明确声明 UTF-8 编码）
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        // Together with X-Nonce and the raw body, this lets the server recompute X-Sign.
        conn.setRequestProperty("X-Timestamp", timestamp)
        conn.setRequestProperty("X-Nonce", nonce)
        conn.setRequestProperty("X-Sign", sign)
        conn.setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")

        try {
            // 写入 body（UTF-8 编码）
            conn.outputStream.use { os ->
                os.write(bodyJson.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            // 读取响应（明确使用 UTF-8 解码）
            val responseCode = conn.responseCode

            // Only exactly 200 reads the normal stream; any other status reads the error stream.
            val responseBody = if (responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                // If there is no error stream, a JSON object is synthesized that carries the HTTP
                // status as code, so callers still get a code and a msg.
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{\"code\":$responseCode,\"msg\":\"请求失败\"}"
            }

            // 检查响应是否为HTML（PHP错误页面）
            if (responseBody.trim().startsWith("<")) {
                // A body starting with '<' is taken to be an HTML page, which JSONObject would
                // reject; it becomes a code-500 object instead of reaching the parser.
                return JSONObject().apply {
                    put("code", 500)
                    put("msg", "服务器返回异常，请稍后重试")
                }
            }

            // Malformed JSON throws here and is caught below, so a bad body also ends up as code
            // 500 with the exception message.
            return JSONObject(responseBody)
        } catch (e: Exception) {
            return JSONObject().apply {
                put("code", 500)
                put("msg", "网络异常：${e.message}")
            }
        } finally {
            // Runs on every path, after the returned object is built.
            conn.disconnect()
        }
    }

    // ==================== API 方法 ====================

    /**
     * 发送邮箱验证码
     * @param email 邮箱地址
     * @param type  验证码类型，默认 register
     * @return 发送结果
     */
    fun sendVerifyCode(email: String, type: String = "register"): ApiResult {
        // 转义 email 中的特殊字符
        val safeEmail = escapeJson(email)
        val body = """{"email":"$safeEmail","type":"${escapeJson(type)}"}"""
        val json = post("send_verify_code", body)
        // optInt gives 0 when code is missing or not numeric, so such a reply counts as a failure
        // with code 0. data is always null for this call, even if the server sends one.
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = null
        )
    }

    /**
     * 用户注册
     * @param username     用户名
     * @param password     密码（明文）
     * @param email        邮箱
     * @param verifyCode   邮箱验证码
     */
    fun register(username: String, password: String, email: String, verifyCode: String): ApiResult {
        // 转义特殊字符
        val safeUsername = escapeJson(username)
        val safeEmail = escapeJson(email)
        val safeCode = escapeJson(verifyCode)

        // trimIndent removes the common indent; the remaining newlines are valid JSON whitespace
        // and are covered by the signature, because this same string is posted.
        val body = """{
            "username":"$safeUsername",
            "password":"${escapeJson(password)}",
            "email":"$safeEmail",
            "verify_code":"$safeCode"
        }""".trimIndent()
        val json = post("register", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 用户登录
     * @param username 用户名或邮箱
     * @param password 密码（明文）
     */
    fun userLogin(username: String, password: String): ApiResult {
        val safeUsername = escapeJson(username)
        // The password goes out as plain text inside the signed body; only escaping is applied.
        val body = """{"username":"$safeUsername","password":"${escapeJson(password)}"}"""
        val json = post("user_login", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 找回密码
     * @param email       用户邮箱
     * @param verifyCode  邮箱验证码
     * @param newPassword 新密码（明文）
     */
    fun resetPassword(email: String, verifyCode: String, newPassword: String): ApiResult {
        val safeEmail = escapeJson(email)
        val safeCode = escapeJson(verifyCode)

        val body = """{
            "email":"$safeEmail",
            "verify_code":"$safeCode",
            "new_password":"${escapeJson(newPassword)}"
        }""".trimIndent()
        val json = post("reset_password", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = null
        )
    }

    /**
     * 邮箱验证码登录
     * @param email     邮箱地址
     * @param verifyCode 邮箱验证码
     */
    fun loginByCode(email: String, verifyCode: String): ApiResult {
        val safeEmail = escapeJson(email)
        val safeCode = escapeJson(verifyCode)
        val body = """{"email":"$safeEmail","verify_code":"$safeCode"}"""
        val json = post("login_by_code", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 获取版本状态
     * @param currentVersion 当前客户端版本号
     */
    fun getVersionStatus(currentVersion: String): ApiResult {
        // A missing data object in the reply leaves data null while success can still be true.
        val body = """{"version":"${escapeJson(currentVersion)}"}"""
        val json = post("get_version_status", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 获取最新版本信息
     */
    fun getLatestVersion(): ApiResult {
        // An empty object is still signed and posted, so the server sees the same headers as on
        // other calls.
        val body = "{}"
        val json = post("get_latest_version", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 获取用户信息
     * @param ciyuanxiId  用户ID
     * @param token       登录凭证 Token
     */
    fun getUserInfo(ciyuanxiId: String, token: String): ApiResult {
        val body = """{"ciyuanxi_id":"${escapeJson(ciyuanxiId)}","token":"${escapeJson(token)}"}"""
        val json = post("get_user_info", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 更新用户资料
     * @param ciyuanxiId  用户ID
     * @param token       登录凭证 Token
     * @param username    新昵称
     * @param signature   个人签名（可选）
     */
    fun updateProfile(ciyuanxiId: String, token: String, username: String, signature: String = ""): ApiResult {
        val safeUsername = escapeJson(username)
        val safeSignature = escapeJson(signature)
        // An omitted signature is sent as an empty string rather than left out of the body.
        val body = """{"ciyuanxi_id":"${escapeJson(ciyuanxiId)}","token":"${escapeJson(token)}","username":"$safeUsername","signature":"$safeSignature"}"""
        val json = post("update_profile", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 检测用户 ID 是否已存在
     * @param ciyuanxiId  要检测的用户ID
     * @param token       登录凭证 Token
     */
    fun checkCiyuanxiId(ciyuanxiId: String, token: String): ApiResult {
        val body = """{"ciyuanxi_id":"${escapeJson(ciyuanxiId)}","token":"${escapeJson(token)}"}"""
        val json = post("check_ciyuanxi_id", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 创建用户 ID
     * @param ciyuanxiId  用户ID
     * @param token       登录凭证 Token
     */
    fun createCiyuanxiId(ciyuanxiId: String, token: String): ApiResult {
        val body = """{"ciyuanxi_id":"${escapeJson(ciyuanxiId)}","token":"${escapeJson(token)}"}"""
        val json = post("create_ciyuanxi_id", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 校验昵称是否可用
     * @param username 昵称
     * @param excludeCiyuanxiId 排除自身ID（可选）
     */
    fun checkUsername(username: String, excludeCiyuanxiId: String = ""): ApiResult {
        val safeUsername = escapeJson(username)
        // When no ID is to be excluded, the empty default is still sent as the exclude_ciyuanxi_id
        // field.
        val body = """{"username":"$safeUsername","exclude_ciyuanxi_id":"${escapeJson(excludeCiyuanxiId)}"}"""
        val json = post("check_username", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = json.optJSONObject("data")
        )
    }

    /**
     * 修改密码
     * @param ciyuanxiId    用户ID
     * @param token         登录凭证 Token
     * @param oldPassword   旧密码（明文）
     * @param newPassword   新密码（明文）
     */
    fun changePassword(ciyuanxiId: String, token: String, oldPassword: String, newPassword: String): ApiResult {
        // Both passwords travel in one body; data is always null in the result.
        val body = """{"ciyuanxi_id":"${escapeJson(ciyuanxiId)}","token":"${escapeJson(token)}","old_password":"${escapeJson(oldPassword)}","new_password":"${escapeJson(newPassword)}"}"""
        val json = post("change_password", body)
        return ApiResult(
            success = json.optInt("code") == 200,
            code = json.optInt("code"),
            msg = json.optString("msg", "未知错误"),
            data = null
        )
    }

    /**
     * 上传头像
     * @param ciyuanxiId  用户ID
     * @param token       登录凭证 Token
     * @param filePath    本地文件路径
     * @param role        角色（可选）
     */
    fun uploadAvatar(ciyuanxiId: String, token: String, filePath: String, role: String = ""): ApiResult {
        // Avatar and background uploads differ only in the action name; both send the file under
        // the field name "file".
        return uploadFile("upload_avatar", ciyuanxiId, token, filePath, "file", role)
    }

    /**
     * 上传主页背景
     * @param ciyuanxiId  用户ID
     * @param token       登录凭证 Token
     * @param filePath    本地文件路径
     * @param role        角色（可选）
     */
    fun uploadBackground(ciyuanxiId: String, token: String, filePath: String, role: String = ""): ApiResult {
        return uploadFile("upload_background", ciyuanxiId, token, filePath, "file", role)
    }

    /**
     * 通用文件上传（multipart/form-data）
     */
    private fun uploadFile(action: String, ciyuanxiId: String, token: String, filePath: String, fieldName: String, role: String = ""): ApiResult {
        // Declared outside the try so the finally block can disconnect it; it stays null if the
        // method returns before opening a connection.
        var conn: HttpURLConnection? = null
        return try {
            val file = File(filePath)
            if (!file.exists()) {
                // This early return still passes through finally, where the safe call skips the
                // null connection.
                return ApiResult(false, 404, "文件不存在")
            }

            // The boundary must not occur inside the form data; it is built from the current
            // milliseconds.
            val boundary = "----CiyuanxiBoundary${System.currentTimeMillis()}"

            val url = URL("$API_BASE?action=$action")
            conn = url.openConnection() as HttpURLConnection

            conn.apply {
                requestMethod = "POST"
                // Uses longer timeouts than post, since the file body may be large.
                connectTimeout = 30000
                readTimeout = 30000
                doOutput = true
                setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")
            }

            val os = conn.outputStream
            // The writer and the raw stream share one connection stream: text parts go through the
            // writer, and file bytes go straight to os.
            val writer = OutputStreamWriter(os, Charsets.UTF_8)

            // 添加 ciyuanxi_id 参数
            writer.write("--$boundary\r\n")
            writer.write("Content-Disposition: form-data; name=\"ciyuanxi_id\"\r\n\r\n")
            writer.write("$ciyuanxiId\r\n")

            // 添加 token 参数
            writer.write("--$boundary\r\n")
            writer.write("Content-Disposition: form-data; name=\"token\"\r\n\r\n")
            writer.write("$token\r\n")

            // 添加 role 参数（如果提供）
            if (role.isNotEmpty()) {
                writer.write("--$boundary\r\n")
                writer.write("Content-Disposition: form-data; name=\"role\"\r\n\r\n")
                writer.write("$role\r\n")
            }

            // 写入文件
            writer.write("--$boundary\r\n")
            writer.write("Content-Disposition: form-data; name=\"$fieldName\"; filename=\"${file.name}\"\r\n")
            writer.write("Content-Type: ${getMimeType(file.name)}\r\n\r\n")
            // Without this flush, buffered header text could reach the stream after the file bytes
            // written directly to os.
            writer.flush()

            // 复制文件内容
            val inputStream = FileInputStream(file)
            try {
                val buffer = ByteArray(4096)
                var bytesRead: Int
                // read returns -1 at end of file; each pass writes only the bytesRead bytes
                // actually filled in the buffer.
                while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                    os.write(buffer, 0, bytesRead)
                }
            } finally {
                inputStream.close()
            }
            os.flush()

            // The leading CRLF ends the file part, and the boundary followed by "--" closes the
            // whole form.
            writer.write("\r\n--$boundary--\r\n")
            writer.flush()
            // Closing the writer also closes os, which finishes the request body before
            // responseCode is read.
            writer.close()

            val responseCode = conn.responseCode
            val response = if (responseCode == HttpURLConnection.HTTP_OK) {
                conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            } else {
                conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{\"code\":$responseCode,\"msg\":\"上传失败\"}"
            }

            // Logs the action, the status and the full response body at debug level.
            Log.d("AuthApi", "uploadFile[$action] code=$responseCode resp=$response")

            // Same HTML guard as in post, so a page body becomes code 500 instead of a parse
            // error.
            val json = if (response.trim().startsWith("<")) {
                JSONObject().apply {
                    put("code", 500)
                    put("msg", "服务器返回异常")
                }
            } else {
                JSONObject(response)
            }

            // data 字段可能是 JSONObject（含 url 等）或拼接好的 URL 字符串，统一处理
            val dataJson: JSONObject? = when (val rawData = json.opt("data")) {
                is JSONObject -> rawData
                is String -> if (rawData.isNotEmpty()) JSONObject().apply { put("url", rawData) } else null
                else -> null
            }

            // A string data such as "a/b.png" has become {"url":"a/b.png"}, which extractFileUrl
            // returns first. An empty string, or any other type, leaves data null.
            ApiResult(
                success = json.optInt("code") == 200,
                code = json.optInt("code"),
                msg = json.optString("msg", "未知错误"),
                data = dataJson
            )
        } catch (e: Exception) {
            // Covers I/O failures while reading the file or sending it, as well as malformed JSON,
            // returning code 500 with the exception message.
            ApiResult(false, 500, "上传异常：${e.message}")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * 从上传响应中提取文件URL
     * 后端可能用不同字段名返回，统一检测
     */
    fun extractFileUrl(data: JSONObject?): String {
        // The keys are tried in list order, and the first non-empty value wins. Null data, or data
        // with none of these keys, gives an empty string.
        if (data == null) return ""
        // 按常见字段顺序提取
        return listOf("url", "avatar_url", "background_url", "file_url", "path", "src")
            .firstNotNullOfOrNull { key ->
                data.optString(key, "").takeIf { it.isNotEmpty() }
            } ?: ""
    }

    private fun getMimeType(fileName: String): String {
        // A name without a dot gives an empty extension and falls to the generic type; "Photo.JPG"
        // is lowercased to "jpg" and maps to image/jpeg.
        val ext = fileName.substringAfterLast(".", "").lowercase()
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            else -> "application/octet-stream"
        }
    }

    // ==================== 结果数据类 ====================

    data class ApiResult(
        val success: Boolean,
        val code: Int,
        val msg: String,
        val data: JSONObject? = null
    )
}
