/*
 * Builds custom-scheme deeplinks for tracks and publishes a song share to a remote HTTP endpoint.
 * createShare first downloads the cover and re-encodes it as Base64 JPEG, then builds a JSON body
 * and tries to encrypt it through CryptoUtil. It signs the body that is actually sent with
 * generateSign, POSTs it, and optionally decrypts the response. The parsed outcome comes back as a
 * ShareResult, and every failure path also returns one instead of throwing.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.security.MessageDigest
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

/**
 * Stateless singleton: every call works only on its arguments and the constants below, so calls
 * need no ordering and share no mutable state.
 */
object ShareManager {

    private const val TAG = "ShareManager"
    private const val SHARE_API_BASE = "http://share-api.example/index.php"
    private const val SHARE_SECRET = "YOUR_SHARE_SECRET"
    private const val DEEPLINK_SCHEME = "ciyuanxiyy"
    private const val DEEPLINK_HOST = "song"

    /**
     * Only success, shareUrl and shareId are filled on a successful create; every failure carries
     * just success = false and a msg.
     */
    data class ShareResult(
        val success: Boolean,
        val shareUrl: String = "",
        val shareId: String = "",
        val msg: String = ""
    )

    fun buildDeeplink(track: MusicPlayer.TrackInfo): String {
        return buildDeeplink(track.id, track.hash, track.name, track.artist, track.duration)
    }

    fun buildDeeplink(id: String, hash: String, name: String, artist: String, duration: Int): String {
        return Uri.Builder()
            .scheme(DEEPLINK_SCHEME)
            .authority(DEEPLINK_HOST)
            .appendQueryParameter("id", id)
            .appendQueryParameter("hash", hash)
            .appendQueryParameter("name", name)
            .appendQueryParameter("artist", artist)
            .appendQueryParameter("duration", duration.toString())
            .build()
            .toString()
    }

    /**
     * Returns lowercase hex of the UTF-8 MD5 digest.
     */
    private fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        val digest = md.digest(input.toByteArray(Charsets.UTF_8))
        // Signum 1 makes the digest read as a positive number, so no minus sign appears in the
        // hex.
        val bigInt = BigInteger(1, digest)
        // toString(16) drops leading zeros, so a digest starting with byte 0x0a yields 31
        // characters; padStart restores the fixed 32.
        return bigInt.toString(16).padStart(32, '0')
    }

    /**
     * The server must concatenate the same four parts in the same order, timestamp then nonce then
     * body then secret, to reproduce this signature.
     */
    internal fun generateSign(timestamp: String, nonce: String, body: String): String {
        val signString = timestamp + nonce + body + SHARE_SECRET
        return md5(signString)
    }

    suspend fun createShare(
        songName: String,
        singer: String,
        audioUrl: String,
        lyrics: String,
        coverUrl: String?,
        songId: String = "",
        hash: String = "",
        duration: Int = 0
    ): ShareResult = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            Log.d(TAG, "开始创建分享: $songName - $singer")

            // 先将封面图片下载并转换为Base64
            var coverBase64 = ""
            // Cover failures are logged and swallowed here, so the share still proceeds with an
            // empty cover string.
            if (!coverUrl.isNullOrEmpty()) {
                var coverConn: HttpURLConnection? = null
                try {
                    Log.d(TAG, "正在下载封面: $coverUrl")
                    coverConn = URL(coverUrl).openConnection() as HttpURLConnection
                    coverConn.connectTimeout = 10000
                    coverConn.readTimeout = 10000
                    coverConn.setRequestProperty("User-Agent", "Mozilla/5.0")
                    if (coverConn.responseCode == 200) {
                        val bitmap = coverConn.inputStream.use { BitmapFactory.decodeStream(it) }
                        if (bitmap != null) {
                            val baos = ByteArrayOutputStream()
                            // Re-encoding to JPEG at quality 85 normalises whatever format the
                            // cover server returned before Base64 encoding.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, baos)
                            val bytes = baos.toByteArray()
                            coverBase64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                            Log.d(TAG, "封面下载成功，大小: ${bytes.size} bytes")
                        }
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "封面下载失败: ${e.message}", e)
                } finally {
                    coverConn?.disconnect()
                }
            }

            val body = JSONObject().apply {
                put("song_name", songName)
                put("singer", singer)
                put("audio_url", audioUrl)
                put("lyrics", lyrics)
                put("cover", coverBase64)
                put("song_id", songId)
                put("hash", hash)
                put("duration", duration)
            }.toString()

            // Seconds, not milliseconds: 1234567890123 ms becomes "1234567890".
            val timestamp = (System.currentTimeMillis() / 1000).toString()
            // A UUID string is 36 characters; removing its 4 hyphens leaves 32 hex characters, of
            // which the first 16 are kept.
            val nonce = UUID.randomUUID().toString().replace("-", "").substring(0, 16)

            // 加密请求体，失败时发送明文
            val encryptResult = try {
                // Any exception falls back to a pair with an empty IV, which later selects the
                // plain body.
                CryptoUtil.encrypt(body, SHARE_SECRET)
            } catch (e: Exception) {
                Pair(body, "")
            }
            val encryptedBody = encryptResult.first
            val encryptIv = encryptResult.second

            // The IV is the only signal of a successful encryption, so an empty IV means the
            // unencrypted JSON is sent.
            val bodyToSend = if (encryptIv.isNotEmpty()) encryptedBody else body

            // The sign covers bodyToSend rather than body, so it matches the exact bytes written
            // to the connection.
            val sign = generateSign(timestamp, nonce, bodyToSend)

            val requestUrl = "$SHARE_API_BASE?action=create"
            Log.d(TAG, "请求地址: $requestUrl")
            Log.d(TAG, "请求体长度: ${body.length}（加密后: ${bodyToSend.length}）")
            Log.d(TAG, "时间戳: $timestamp, nonce: $nonce, 签名: $sign")

            val url = URL(requestUrl)
            conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.connectTimeout = 15000
            conn.readTimeout = 30000
            conn.doOutput = true
            conn.doInput = true
            // Automatic redirects are turned off so that a 301 or 302 is reported through the
            // branch below rather than followed.
            conn.instanceFollowRedirects = false // 手动处理重定向

            // 请求头
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("X-Timestamp", timestamp)
            conn.setRequestProperty("X-Nonce", nonce)
            conn.setRequestProperty("X-Sign", sign)
            if (encryptIv.isNotEmpty()) {
                conn.setRequestProperty("X-Encrypted-IV", encryptIv)
            }
            conn.setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")
            conn.setRequestProperty("Accept", "application/json")

            conn.outputStream.use { os ->
                os.write(bodyToSend.toByteArray(Charsets.UTF_8))
                os.flush()
            }

            val responseCode = conn.responseCode
            Log.d(TAG, "响应码: $responseCode")

            // Each status is turned into a response string here, except a redirect, which ends the
            // call early.
            val response = when (responseCode) {
                HttpURLConnection.HTTP_OK -> {
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                }
                // Only 301 and 302 are treated as redirects; other 3xx codes fall through to the
                // error branch.
                HttpURLConnection.HTTP_MOVED_TEMP,
                HttpURLConnection.HTTP_MOVED_PERM -> {
                    // 处理重定向
                    val location = conn.getHeaderField("Location") ?: ""
                    return@withContext ShareResult(false, msg = "请求被重定向(${responseCode}): $location")
                }
                else -> {
                    // When the server sent no error body, the synthesised JSON carries the HTTP
                    // code, e.g. 404, which is not 200 and so becomes a failure with its msg.
                    val errorText = conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                    Log.e(TAG, "错误响应: $errorText")
                    // 无错误内容时构造一个错误JSON
                    errorText ?: "{\"code\":$responseCode,\"msg\":\"HTTP ${responseCode} 错误\"}"
                }
            }

            // 解密响应
            val isEncrypted = conn.getHeaderField("X-Encrypted-Response") == "1"
            // The response is decrypted only when both the flag header is "1" and an IV is
            // present; if decrypt returns null, the raw text is kept.
            val responseIv = conn.getHeaderField("X-Response-IV") ?: ""
            val finalResponse = if (isEncrypted && responseIv.isNotEmpty()) {
                CryptoUtil.decrypt(response, responseIv, SHARE_SECRET) ?: response
            } else {
                response
            }

            Log.d(TAG, "响应内容长度: ${finalResponse.length}")
            if (finalResponse.isNotEmpty()) {
                Log.d(TAG, "响应前200字: ${finalResponse.take(200)}")
            }

            // A leading "<" means HTML, such as a proxy or error page, which would otherwise fail
            // JSON parsing with a less readable message.
            if (finalResponse.startsWith("<")) {
                val preview = if (finalResponse.length > 150) finalResponse.take(150) + "..." else finalResponse
                return@withContext ShareResult(false, msg = "服务器返回HTML而非JSON: $preview")
            }

            val json = JSONObject(finalResponse)
            // Success depends on the JSON code field, not the HTTP status; optInt yields 0 when
            // the field is missing, which counts as failure.
            if (json.optInt("code") == 200) {
                val data = json.optJSONObject("data")
                ShareResult(
                    success = true,
                    shareUrl = data?.optString("share_url") ?: "",
                    shareId = data?.optString("share_id") ?: "",
                    msg = json.optString("msg", "创建成功")
                )
            } else {
                ShareResult(false, msg = json.optString("msg", "分享失败"))
            }
        } catch (e: UnknownHostException) {
            Log.e(TAG, "域名解析失败: ${e.message}", e)
            ShareResult(false, msg = "域名解析失败：${e.message}（请检查share-api.example是否已配置DNS）")
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "连接超时: ${e.message}", e)
            ShareResult(false, msg = "连接超时：${e.message}")
        } catch (e: ConnectException) {
            Log.e(TAG, "连接被拒绝: ${e.message}", e)
            ShareResult(false, msg = "连接被拒绝：${e.message}")
        } catch (e: Exception) {
            Log.e(TAG, "网络异常: ${e.message}", e)
            // This catch-all also receives JSONException from an empty or malformed body, because
            // the more specific network catches above are tried first.
            ShareResult(false, msg = "网络异常：${e::class.java.simpleName} - ${e.message}")
        } finally {
            // The connection may still be null here if the failure happened before it was opened.
            conn?.disconnect()
        }
    }
}
