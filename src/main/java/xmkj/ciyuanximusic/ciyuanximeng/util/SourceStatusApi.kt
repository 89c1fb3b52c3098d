/*
 * Fetches source status from a remote endpoint on the IO dispatcher and treats every failure as
 * "enabled". getSourceStatusMap reads a flag for each of five source codes and stores the result
 * with a timestamp in two volatile fields. getCachedStatusMap reads those fields back without any
 * network call. isSourceEnabled reads only the top-level flag and never touches the cache. The
 * cached map stays empty until getSourceStatusMap stores a result, and its exception path returns
 * defaults without storing them.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object SourceStatusApi {
    private const val API_BASE = "https://api.music-status.example/index.php"

    /**
     * Fixed key set: the maps built by getSourceStatusMap have exactly these keys, in this order,
     * whatever the server sends.
     */
    private val ALL_SOURCES = listOf("kg", "tx", "kw", "mg", "wy")

    @Volatile
    private var cachedStatusMap: Map<String, Boolean> = emptyMap()

    @Volatile
    private var cachedStatusTime: Long = 0

    /**
     * Age limit in milliseconds, compared against cachedStatusTime.
     */
    private const val CACHE_DURATION = 60_000L // 1分钟缓存

    /**
     * Fallback when the response cannot be used as status data, e.g. {kg=true, tx=true, kw=true,
     * mg=true, wy=true}.
     */
    private fun defaultStatusMap(): Map<String, Boolean> =
        ALL_SOURCES.associateWith { true }

    /**
     * Returns the map last stored by getSourceStatusMap, or an empty map if none was stored; it
     * never starts a request.
     */
    fun getCachedStatusMap(): Map<String, Boolean> {
        val now = System.currentTimeMillis()
        return if (cachedStatusMap.isNotEmpty() && now - cachedStatusTime < CACHE_DURATION) {
            cachedStatusMap
        } else {
            cachedStatusMap
        }
    }

    /**
     * Every failure path returns true: an HTML body, a JSON code other than 200, a missing data
     * object, or any exception.
     */
    suspend fun isSourceEnabled(): Boolean = withContext(Dispatchers.IO) {
        try {
            val url = URL("$API_BASE?action=get_source_status")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")
            // The finally block disconnects even if reading the body throws.
            val response = try {
                val responseCode = conn.responseCode
                if (responseCode == 200) {
                    conn.inputStream.bufferedReader().use { it.readText() }
                } else {
                    val errorStream = conn.errorStream
                    // With no error body, a JSON stub holding the HTTP status is built so the code
                    // check fails; e.g. a 503 yields {"code":503,...} and the method returns true.
                    errorStream?.bufferedReader()?.use { it.readText() } ?: "{\"code\":$responseCode,\"msg\":\"请求失败\"}"
                }
            } finally {
                conn.disconnect()
            }
            // A body starting with "<" is taken as an HTML page, not JSON, and is not parsed.
            if (response.trim().startsWith("<")) return@withContext true
            val json = JSONObject(response)
            if (json.optInt("code") != 200) return@withContext true
            val data = json.optJSONObject("data") ?: return@withContext true
            // A data object without is_enabled counts as enabled.
            data.optBoolean("is_enabled", true)
        } catch (e: Exception) {
            true
        }
    }

    /**
     * Reads data.sources.<code>.is_enabled for each code in ALL_SOURCES and caches the map with
     * the current time.
     */
    suspend fun getSourceStatusMap(): Map<String, Boolean> = withContext(Dispatchers.IO) {
        try {
            val url = URL("$API_BASE?action=get_source_status")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = 5000
            conn.readTimeout = 5000
            conn.setRequestProperty("User-Agent", "CiyuanxiMusic/1.0 (Android)")
            val responseCode = conn.responseCode
            val response = if (responseCode == 200) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                val errorStream = conn.errorStream
                errorStream?.bufferedReader()?.use { it.readText() } ?: "{\"code\":$responseCode,\"msg\":\"请求失败\"}"
            }
            conn.disconnect()
            // Each fallback below caches the all-true map with a fresh timestamp, so
            // getCachedStatusMap then reports every source enabled.
            if (response.trim().startsWith("<")) {
                return@withContext defaultStatusMap().apply {
                    cachedStatusMap = this
                    cachedStatusTime = System.currentTimeMillis()
                }
            }
            val json = JSONObject(response)
            if (json.optInt("code") != 200) {
                return@withContext defaultStatusMap().apply {
                    cachedStatusMap = this
                    cachedStatusTime = System.currentTimeMillis()
                }
            }
            val data = json.optJSONObject("data") ?: return@withContext defaultStatusMap().apply {
                cachedStatusMap = this
                cachedStatusTime = System.currentTimeMillis()
            }
            val sources = data.optJSONObject("sources") ?: return@withContext defaultStatusMap().apply {
                cachedStatusMap = this
                cachedStatusTime = System.currentTimeMillis()
            }

            val result = mutableMapOf<String, Boolean>()
            for (code in ALL_SOURCES) {
                val source = sources.optJSONObject(code)
                // A missing entry or flag counts as enabled; e.g. sources
                // {"tx":{"is_enabled":false}} gives tx=false and true for the other four.
                result[code] = source?.optBoolean("is_enabled", true) ?: true
            }
            cachedStatusMap = result
            cachedStatusTime = System.currentTimeMillis()
            result
        } catch (e: Exception) {
            // Unlike the fallbacks above, this path leaves the cache as it was.
            defaultStatusMap()
        }
    }
}
