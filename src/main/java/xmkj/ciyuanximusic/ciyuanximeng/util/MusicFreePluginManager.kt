/*
 * Keeps one registry for the whole process of music plugins, keyed by their platform string, and
 * forwards search, playback URL, lyric and chart requests to them. The registry starts with one
 * built-in plugin, added when the object is first used, and `register` and `unregister` change it
 * while the app runs. Search asks every plugin at the same time, while the other calls look up a
 * single plugin. When a plugin is missing or throws an `Exception`, the call logs it and returns
 * an empty value or null instead of throwing.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log

import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * MusicFree 插件管理器 — 统一调度已注册的第三方插件。
 *
 * 使用方式:
 * ```
 * val mgr = MusicFreePluginManager
 * val results = mgr.search("晴天")
 * val mediaSource = mgr.getMediaSource("kw", song, "standard")
 * ```
 */
object MusicFreePluginManager {

    private const val TAG = "MusicFreePluginMgr"

    // ── 插件注册表 ──────────────────────────────────────────────

    private val plugins = ConcurrentHashMap<String, MusicFreePlugin>()

    // ── 注册 ────────────────────────────────────────────────────

    init {
        // 自动注册内置插件
        register(KwMusicFreePlugin())
    }

    /**
     * 注册一个插件
     */
    fun register(plugin: MusicFreePlugin) {
        // A plugin whose platform is already registered replaces the earlier one.
        plugins[plugin.platform] = plugin
        Log.d(TAG, "✅ 已注册 MusicFree 插件: ${plugin.platform} v${plugin.version}")
    }

    /**
     * 注销插件
     */
    fun unregister(platform: String) {
        val removed = plugins.remove(platform)
        if (removed != null) {
            Log.d(TAG, "已注销 MusicFree 插件: $platform")
        }
    }

    // ── 插件查询 ────────────────────────────────────────────────

    fun getPlugin(platform: String): MusicFreePlugin? = plugins[platform]

    /**
     * Returns a copy, so later register or unregister calls leave this list unchanged.
     */
    fun getAllPlugins(): List<MusicFreePlugin> = plugins.values.toList()

    fun getAllPluginInfo(): List<MFPluginInfo> = plugins.values.map { plugin ->
        MFPluginInfo(
            platform = plugin.platform,
            version = plugin.version,
            author = plugin.author,
            description = plugin.description,
            supportedSearchType = plugin.supportedSearchType
        )
    }

    // ── 搜索 ────────────────────────────────────────────────────

    /**
     * 多插件并行搜索
     *
     * @param keyword 搜索关键词
     * @param page 页码
     * @param type 搜索类型
     * @return 各平台的搜索结果
     */
    suspend fun search(
        keyword: String,
        page: Int = 1,
        type: String = "music"
    ): Map<String, MFSearchResult> = coroutineScope {
        // LinkedHashMap is not thread-safe, so each write below holds its lock; entries appear in
        // the order the plugins finish, not the order they were registered.
        val results = LinkedHashMap<String, MFSearchResult>()
        // Starts one child coroutine per plugin registered at this moment.
        val jobs = plugins.values.map { plugin ->
            async {
                try {
                    val result = plugin.search(keyword, page, type)
                    synchronized(results) {
                        results[plugin.platform] = result
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "搜索失败: ${plugin.platform}, ${e.message}")
                    synchronized(results) {
                        // A failed platform still gets an entry holding an empty MFSearchResult.
                        // With two plugins where one throws, the map still has two keys.
                        results[plugin.platform] = MFSearchResult()
                    }
                }
            }
        }
        // Waits for every job before the map is returned, so no write can land after the caller
        // reads it.
        jobs.forEach { it.await() }
        results
    }

    // ── 播放源 ──────────────────────────────────────────────────

    /**
     * 获取歌曲播放链接，自动回退到 standard 音质
     *
     * @param platform 平台标识
     * @param song 歌曲信息
     * @param quality 首选音质
     * @return 播放链接
     */
    suspend fun getMediaSource(
        platform: String,
        song: MFSong,
        quality: String = "standard"
    ): MFMediaSource {
        val plugin = plugins[platform] ?: run {
            Log.w(TAG, "未找到插件: $platform")
            return MFMediaSource()
        }

        // 尝试首选音质
        try {
            val source = plugin.getMediaSource(song, quality)
            // A blank URL counts as failure, the same as an empty string.
            if (source.url.isNotBlank()) return source

            // 如果首选音质返回空 URL，回退到 standard
            if (quality != "standard") {
                Log.d(TAG, "音质 $quality 返回空 URL，回退到 standard: $platform")
                // This fallback result is returned even if its URL is also blank.
                return plugin.getMediaSource(song, "standard")
            }

            // Only reached when standard was requested, so a blank source is returned as is.
            return source
        } catch (e: Exception) {
            Log.w(TAG, "获取播放链接失败: $platform, ${e.message}")

            // 重试 standard 音质
            if (quality != "standard") {
                try {
                    // Example: with quality "high", a blank first result leads to a standard call.
                    // If that call throws, this catch runs and tries standard a second time.
                    return plugin.getMediaSource(song, "standard")
                } catch (_: Exception) {
                    // standard 音质也失败
                }
            }
            // Callers get an empty source rather than an exception.
            return MFMediaSource()
        }
    }

    // ── 歌词 ────────────────────────────────────────────────────

    /**
     * 获取歌词
     *
     * @param platform 平台
     * @param song 歌曲信息
     * @return 歌词
     */
    suspend fun getLyric(platform: String, song: MFSong): MFLyricInfo? {
        val plugin = plugins[platform] ?: run {
            Log.w(TAG, "未找到插件: $platform")
            return null
        }
        // Null here means either a missing plugin or a failure, and callers cannot tell which.
        return try {
            plugin.getLyric(song)
        } catch (e: Exception) {
            Log.w(TAG, "获取歌词失败: $platform, ${e.message}")
            null
        }
    }

    // ── 排行榜 ──────────────────────────────────────────────────

    /**
     * 获取排行榜分类
     *
     * @param platform 平台
     * @return 排行榜分类列表
     */
    suspend fun getTopLists(platform: String): List<MFBoardCategory> {
        // A missing platform returns an empty list without logging, unlike the lyric and media
        // calls.
        val plugin = plugins[platform] ?: return emptyList()
        return try {
            plugin.getTopLists()
        } catch (e: Exception) {
            Log.w(TAG, "获取排行榜失败: $platform, ${e.message}")
            emptyList()
        }
    }

    /**
     * 获取排行榜详情
     *
     * @param platform 平台
     * @param id 排行榜 ID
     * @return 排行榜详情
     */
    suspend fun getTopListDetail(platform: String, id: String): MFBoardDetail? {
        // A missing platform gives null silently, the same result as a failed fetch.
        val plugin = plugins[platform] ?: return null
        return try {
            plugin.getTopListDetail(id)
        } catch (e: Exception) {
            Log.w(TAG, "获取排行榜详情失败: $platform, ${e.message}")
            null
        }
    }
}
