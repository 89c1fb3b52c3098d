/*
 * Keeps a bounded in-memory history of source calls and hands failure reports to StatsReporter.
 * Each call record gets a sequential id and a local time of day. The private list and the id
 * counter are read and changed only while holding the list's own lock. Readers get a copied
 * snapshot, and clear resets both the history and the ids.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object ApiLogger {
    private const val TAG = "ApiLogger"
    private const val MAX_LOGS = 500

    // 平台标识
    const val PLATFORM_KG = "酷狗"
    const val PLATFORM_TX = "QQ"
    const val PLATFORM_KW = "酷我"
    const val PLATFORM_MG = "咪咕"
    const val PLATFORM_WY = "网易"
    val ALL_PLATFORMS = listOf(PLATFORM_KG, PLATFORM_TX, PLATFORM_KW, PLATFORM_MG, PLATFORM_WY)

    // 调用类型
    const val TYPE_SEARCH = "搜索"
    const val TYPE_PLAY_URL = "播放URL"
    const val TYPE_LYRIC = "歌词"
    const val TYPE_COVER = "封面"
    const val TYPE_OTHER = "其他"
    val ALL_TYPES = listOf(TYPE_SEARCH, TYPE_PLAY_URL, TYPE_LYRIC, TYPE_COVER, TYPE_OTHER)

    // 调用来源
    const val SOURCE_FOREGROUND = "前台"
    const val SOURCE_BACKGROUND = "后台"

    /**
     * The time field holds only the time of day, so across midnight only id keeps the order.
     */
    data class LogEntry(
        val id: Long,
        val time: String,
        val type: String,
        val url: String,
        val success: Boolean,
        val result: String,
        val source: String = SOURCE_FOREGROUND,
        val platform: String = "",
    )

    private val _logs = mutableListOf<LogEntry>()
    private var nextId = 0L

    /**
     * 记录一次音源调用。
     * @param type TYPE_SEARCH / TYPE_PLAY_URL / TYPE_LYRIC / TYPE_COVER / TYPE_OTHER
     * @param platform PLATFORM_KG / PLATFORM_TX / PLATFORM_KW / PLATFORM_MG / PLATFORM_WY
     * @param url 请求URL
     * @param success 是否成功
     * @param result 结果描述
     * @param source SOURCE_FOREGROUND（默认）或 SOURCE_BACKGROUND
     */
    fun logCall(type: String, platform: String, url: String, success: Boolean, result: String,
                source: String = SOURCE_FOREGROUND) {
        // A new formatter is built on each call, so no formatter instance is shared between
        // threads.
        val time = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(Date())
        synchronized(_logs) {
            // The id is incremented under the same lock as the add, so ids stay unique and rising
            // until clear().
            _logs.add(LogEntry(nextId++, time, type, url, success, result, source, platform))
            // 超出上限时只保留最近的一半
            if (_logs.size > MAX_LOGS) {
                // When the 501st entry arrives, 501 - 250 = 251 entries are removed from the
                // front, leaving the newest 250.
                val removeCount = _logs.size - MAX_LOGS / 2
                repeat(removeCount) { _logs.removeAt(0) }
            }
        }
    }

    // 参数顺序不同的入口，转发到 logCall
    fun log(type: String, url: String, success: Boolean, result: String,
            source: String = SOURCE_FOREGROUND, platform: String = "") {
        // Here the platform argument comes last and defaults to an empty string.
        logCall(type, platform, url, success, result, source)
    }

    fun getLogs(): List<LogEntry> {
        // Callers get a copy, so they can iterate it without holding the lock while logging
        // continues.
        synchronized(_logs) { return _logs.toList() }
    }

    fun clear() {
        // After this, ids start again from 0, so an id repeats across a clear.
        synchronized(_logs) { _logs.clear(); nextId = 0L }
    }

    /**
     * 上报音源调用错误。
     * 直接调用 StatsReporter.reportError。
     */
    fun reportError(platform: String, sourceType: String, errorDetail: String, requestUrl: String = "") {
        try {
            val errorType = "音源调用失败[$platform/$sourceType]"
            val content = buildString {
                append("音源: $platform\n")
                append("调用类型: $sourceType\n")
                if (requestUrl.isNotBlank()) append("请求URL: $requestUrl\n")
                append("错误详情: $errorDetail")
            }
            // The last argument is a slash-joined tag built from the platform and the call type.
            StatsReporter.reportError(errorType, content, "", "音源/$platform/$sourceType")
        } catch (e: Exception) {
            // Any Exception from building or forwarding the report is swallowed, and only its
            // message is logged.
            Log.w(TAG, "reportError failed: ${e.message}")
        }
    }
}
