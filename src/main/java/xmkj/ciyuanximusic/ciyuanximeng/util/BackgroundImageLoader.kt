/*
 * Fetches an image address from a fixed HTTP endpoint on the IO dispatcher and returns the "url"
 * field of its JSON reply. Every failure path, whether a bad status, network error or parse error,
 * ends as null, so callers only need to handle null.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 后台图片加载工具（纯单例，不依赖 Compose）
 */
object BackgroundImageLoader {
    private const val API_URL = "https://api.example/tk/api.php?a=js"

    /**
     * 从 API 获取图片 URL，失败时返回 null
     */
    suspend fun fetchImageUrl(): String? = withContext(Dispatchers.IO) {
        try {
            val url = URL(API_URL)
            val connection = url.openConnection() as HttpURLConnection
            connection.apply {
                // Both timeouts are 5000 ms, so an unresponsive server ends the call with an
                // exception (and thus null) instead of blocking indefinitely.
                connectTimeout = 5000
                readTimeout = 5000
                requestMethod = "GET"
            }
            try {
                // Any status other than 200 yields null without reading the body.
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    val response = connection.inputStream.bufferedReader().use { it.readText() }
                    // getString throws when "url" is missing, and the outer catch turns that into
                    // null.
                    JSONObject(response).getString("url")
                } else {
                    null
                }
            } finally {
                // Runs even when reading or parsing throws, so the connection is released before
                // the exception reaches the outer catch.
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }
}
