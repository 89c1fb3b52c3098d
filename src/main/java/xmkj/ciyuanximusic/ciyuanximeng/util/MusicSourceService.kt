/*
 * Routes music requests to per-source loaders picked by a SourceType, and turns each loader's own
 * song, playlist and board records into the data classes declared here. Search and play-URL
 * lookups first check SourceStatusApi's enabled-status map and return an empty result or null for
 * a source marked false. Search reads the cached map and refreshes it in the background, while
 * getPlayUrl waits for the map. A song id may hold the text of a JSON object; resolveMusicId and
 * parseIdToExtMap unpack it into source-specific identifiers. Every method whose type or source
 * parameter is defaulted reads the shared mutable currentSource at call time.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

object MusicSourceService {

    const val SOURCE_KG = "酷狗"
    const val SOURCE_TX = "QQ"
    const val SOURCE_KW = "酷我"
    const val SOURCE_MG = "咪咕"
    const val SOURCE_WY = "网易"

    /**
     * Each tag equals the matching SOURCE_* constant, so a Song.source string can be turned back
     * into a type with fromTag. The code is the key used for SourceStatusApi's map and is the
     * source argument passed to LxSdkSearchManager, IkunSourceApi and LxSdkLyric.
     */
    enum class SourceType(val tag: String, val code: String) {
        KG("酷狗", "kg"),
        TX("QQ", "tx"),
        KW("酷我", "kw"),
        MG("咪咕", "mg"),
        WY("网易", "wy");

        companion object {
            /**
             * Falls back to KG for null, blank and unknown tags. A blank tag is replaced by KG's
             * tag before the lookup, so fromTag("  ") gives KG, and fromTag("QQ") gives TX.
             */
            fun fromTag(tag: String?): SourceType = tag?.ifBlank { KG.tag }?.let { t ->
                values().find { it.tag == t } ?: KG
            } ?: KG
        }
    }

    /**
     * Default value read at call time by every method with a defaulted type or source parameter,
     * so changing it redirects later calls that leave that argument out.
     */
    var currentSource: SourceType = SourceType.KG

    /**
     * Builds a new list on each access, in declaration order: KG, TX, KW, MG, WY.
     */
    val availableSources: List<SourceType>
        get() = SourceType.values().toList()

    /**
     * For TX and MG, id may be the text of a JSON object with extra fields that resolveMusicId and
     * getLyric read. For other sources, hash is the main identifier. source holds a SourceType
     * tag, not a code.
     */
    data class Song(
        val name: String,
        val artist: String,
        val album: String,
        val coverUrl: String,
        val hash: String,
        val duration: Int,
        val hqHash: String = "",
        val sqHash: String = "",
        val id: String = "",
        val localPath: String = "",
        val source: String = SOURCE_KG,
        val qualityTags: List<String> = emptyList()
    )

    /**
     * Filled from LxSdkSearchManager's result, or built with an empty list and isEnd true when the
     * source is disabled.
     */
    data class SearchResult(
        val list: List<Song>,
        val total: Int,
        val page: Int,
        val pageSize: Int,
        val isEnd: Boolean
    )

    data class PlaylistInfo(
        val id: String,
        val name: String,
        val img: String,
        val author: String,
        val total: Int
    )

    data class PlaylistDetail(
        val info: PlaylistInfo,
        val songs: List<Song>
    )

    data class PlaylistTag(
        val id: String,
        val name: String,
        val tid: String
    )

    data class BoardInfo(
        val id: String,
        val title: String,
        val description: String,
        val coverImg: String
    )

    data class BoardCategory(
        val title: String,
        val boards: List<BoardInfo>
    )

    data class BoardDetail(
        val info: BoardInfo,
        val songs: List<Song>
    )

    /**
     * value holds the string form of each level. The declaration order runs from lowest to
     * highest, which is the reverse of the order getSupportedQualities returns.
     */
    enum class Quality(val value: String) {
        LOW("low"),
        STANDARD("standard"),
        HIGH("high"),
        SUPER("super"),
        CIYUANXI_MASTER("ciyuanxi_master"),
        ZHEN_MASTER("zhen_master"),
        PANORAMA_MASTER("panorama_master"),
        AI_MASTER("ai_master"),
        EXCLUSIVE_AI_MASTER("exclusive_ai_master"),
        CIYUANXI_VIPER_MASTER("ciyuanxi_viper_master");
    }

    /**
     * getLyric fills all three lists only for KG. For the other sources rlyric is always empty,
     * and tlyric is empty when no translation text comes back.
     */
    data class LyricInfo(
        val lyric: List<KgLyricLoader.LyricLine>,
        val tlyric: List<KgLyricLoader.LyricLine> = emptyList(),
        val rlyric: List<KgLyricLoader.LyricLine> = emptyList()
    )

    suspend fun searchMusic(
        keyword: String,
        page: Int = 1,
        pageSize: Int = 30,
        type: SourceType = currentSource
    ): SearchResult {
        // 检查缓存中当前源是否被禁用
        try {
            // Uses only the cached map, so this check does not wait on a refresh. An empty cache,
            // or a missing key, lets the search run, because only an explicit false blocks it.
            val cachedMap = SourceStatusApi.getCachedStatusMap()
            if (cachedMap.isNotEmpty() && cachedMap[type.code] == false) {
                Log.w("MusicSource", "音源 ${type.tag} 已被管理员禁用（缓存），跳过搜索")
                // Any exception from reading the cache is swallowed, so a failed status check
                // never stops the search.
                return SearchResult(emptyList(), 0, page, pageSize, true)
            }
        } catch (_: Exception) {}

        // 后台刷新音源状态
        CoroutineScope(Dispatchers.IO).launch {
            // Runs in a new IO scope that is not tied to the caller, so the refresh continues
            // after this search returns. The returned map is discarded, and the call is made only
            // for its effect inside SourceStatusApi. Errors are dropped.
            try {
                SourceStatusApi.getSourceStatusMap()
            } catch (_: Exception) {}
        }

        /**
         * Only the code, keyword and page are passed on. The returned pageSize comes from the
         * manager, so this method's pageSize parameter appears only in the disabled-source early
         * return.
         */
        val result = LxSdkSearchManager.search(type.code, keyword, page)

        return SearchResult(
            list = result.list,
            total = result.total,
            page = result.page,
            pageSize = result.pageSize,
            isEnd = result.isEnd
        )
    }

    /**
     * Copies every field unchanged except source, which is replaced by the given tag. The toSong
     * variants below do the same for the other loaders' Song types.
     */
    private fun KwSearchLoader.Song.toSong(sourceTag: String) = Song(
        name = name,
        artist = artist,
        album = album,
        coverUrl = coverUrl,
        hash = hash,
        duration = duration,
        hqHash = hqHash,
        sqHash = sqHash,
        id = id,
        localPath = localPath,
        source = sourceTag,
        qualityTags = qualityTags
    )

    internal fun TxSearchLoader.Song.toSong(sourceTag: String) = Song(
        name = name,
        artist = artist,
        album = album,
        coverUrl = coverUrl,
        hash = hash,
        duration = duration,
        hqHash = hqHash,
        sqHash = sqHash,
        id = id,
        localPath = localPath,
        source = sourceTag,
        qualityTags = qualityTags
    )

    internal fun WySearchLoader.Song.toSong(sourceTag: String) = Song(
        name = name,
        artist = artist,
        album = album,
        coverUrl = coverUrl,
        hash = hash,
        duration = duration,
        hqHash = hqHash,
        sqHash = sqHash,
        id = id,
        localPath = localPath,
        source = sourceTag,
        qualityTags = qualityTags
    )

    internal fun MgSearchLoader.Song.toSong(sourceTag: String) = Song(
        name = name,
        artist = artist,
        album = album,
        coverUrl = coverUrl,
        hash = hash,
        duration = duration,
        hqHash = hqHash,
        sqHash = sqHash,
        id = id,
        localPath = localPath,
        source = sourceTag,
        qualityTags = qualityTags
    )

    /**
     * Unlike searchMusic, this awaits SourceStatusApi.getSourceStatusMap, so exceptions from it
     * reach the caller. hqHash and sqHash are accepted but play no part in the lookup; only id and
     * hash feed resolveMusicId.
     */
    suspend fun getPlayUrl(
        id: String = "",
        hash: String,
        hqHash: String = "",
        sqHash: String = "",
        quality: Quality = Quality.STANDARD,
        type: SourceType = currentSource
    ): String? {
        // 检查当前源是否被禁用
        val sourceMap = SourceStatusApi.getSourceStatusMap()
        // A missing key counts as enabled; only an explicit false returns null.
        if (sourceMap[type.code] == false) {
            android.util.Log.w("MusicSource", "音源 ${type.tag} 已被管理员禁用，跳过播放URL获取")
            return null
        }

        val musicId = resolveMusicId(type, id, hash)

        return IkunSourceApi.getPlayUrl(type.code, musicId, quality)
    }

    fun getCachedPlayUrl(
        id: String,
        hash: String,
        quality: Quality = Quality.STANDARD,
        source: SourceType = currentSource
    ): String? {
        return null
    }

    /**
     * Issues the same IkunSourceApi lookup as getPlayUrl but discards the URL and skips the
     * source-status check. Exceptions reach the caller.
     */
    suspend fun prefetchPlayUrl(
        id: String,
        hash: String,
        quality: Quality = Quality.STANDARD,
        source: SourceType = currentSource
    ) {
        val musicId = resolveMusicId(source, id, hash)
        IkunSourceApi.getPlayUrl(source.code, musicId, quality)
    }

    /**
     * Parses id as JSON only when it starts with "{". Parse errors give an empty map, and each
     * value is read as a string through optString, so a number 5 becomes "5".
     */
    private fun resolveMusicId(source: SourceType, id: String, hash: String): String {
        val ext = try {
            if (id.isNotBlank() && id.startsWith("{")) {
                val json = org.json.JSONObject(id)
                buildMap {
                    val keys = json.keys()
                    while (keys.hasNext()) { val k = keys.next(); put(k, json.optString(k)) }
                }
            } else emptyMap()
        } catch (_: Exception) { emptyMap() }

        // Treats a blank value the same as a missing key, so the chain below moves on to the next
        // candidate.
        fun v(key: String) = ext[key]?.takeIf { it.isNotBlank() }

        return when (source) {
            // For id {"songmid":"","strMediaMid":"m1"} the result is "m1". With neither key
            // present, hash is used.
            SourceType.TX -> v("songmid") ?: v("strMediaMid") ?: hash
            // Any source not listed here uses hash, or id when hash is blank: hash "" and id "123"
            // give "123".
            SourceType.MG -> v("copyrightId") ?: v("songId") ?: v("songmid") ?: hash
            else -> hash.ifBlank { id }
        }
    }

    /**
     * KG passes the interval text straight to KgLyricLoader. The other four sources convert it to
     * seconds, derive a song id and go through LxSdkLyric.
     */
    suspend fun getLyric(name: String, hash: String, interval: String, type: SourceType = currentSource, id: String = ""): LyricInfo? {
        return when (type) {
            SourceType.KG -> {
                val result = KgLyricLoader.getLyric(name, hash, interval)
                if (result != null) {
                    LyricInfo(result.lyric, result.tlyric, result.rlyric)
                } else {
                    null
                }
            }
            SourceType.TX, SourceType.MG, SourceType.KW, SourceType.WY -> {
                // "03:25" becomes 205, and "--/--" or blank becomes 0.
                val durationSec = parseIntervalToSec(interval)
                val idExtMap = parseIdToExtMap(id)
                // QQ(tx): songmid优先, 如果id里没有就用hash当作songmid
                val qqSongmid = if (type == SourceType.TX) {
                    // Checks only songmid. Unlike resolveMusicId, it does not fall back to
                    // strMediaMid before using hash.
                    idExtMap["songmid"]?.takeIf { it.isNotBlank() } ?: hash
                } else {
                    hash
                }
                val mgSongId = if (type == SourceType.MG) {
                    idExtMap["copyrightId"]?.takeIf { it.isNotBlank() }
                        ?: idExtMap["songId"]?.takeIf { it.isNotBlank() }
                        ?: hash
                } else {
                    hash
                }
                // KW and WY use hash as given, with no fallback to id.
                val songmid = when (type) {
                    SourceType.TX -> qqSongmid
                    SourceType.MG -> mgSongId
                    else -> hash
                }
                // The whole extension map is passed as well, so LxSdkLyric can read other fields
                // besides the chosen id.
                val lyricResult = LxSdkLyric.getLyric(
                    type.code,
                    songmid,
                    idExtMap,
                    name,
                    durationSec
                )
                // LxSdkLyric returns raw LRC text, which is parsed into timed lines here with
                // parseLrcToLines.
                if (lyricResult != null) {
                    // LRC文本二次解析
                    val lyricLines = parseLrcToLines(lyricResult.lyric)
                    // Blank translation text gives an empty list without being parsed.
                    val tlyricLines = if (lyricResult.tlyric.isNotBlank()) parseLrcToLines(lyricResult.tlyric) else emptyList()
                    LyricInfo(lyricLines, tlyricLines, emptyList())
                } else {
                    null
                }
            }
        }
    }

    /**
     * 解析歌曲ID中的扩展字段Map
     */
    private fun parseIdToExtMap(id: String): Map<String, String> {
        // Same parsing as in resolveMusicId, except blank values are kept in the map. Text that
        // does not start with "{", or that fails to parse, gives an empty map.
        return if (id.isNotBlank() && id.startsWith("{")) {
            try {
                val json = org.json.JSONObject(id)
                buildMap {
                    val keys = json.keys()
                    while (keys.hasNext()) { val k = keys.next(); put(k, json.optString(k)) }
                }
            } catch (_: Exception) { emptyMap() }
        } else emptyMap()
    }

    /**
     * 时长文本转秒数
     */
    private fun parseIntervalToSec(interval: String): Int {
        // Treats the "--/--" placeholder and blank text as zero seconds.
        if (interval.isBlank() || interval == "--/--") return 0
        val parts = interval.split(":")
        var sec = 0L
        var multiplier = 1L
        // Walks the parts from right to left, multiplying by 60 at each step, so "1:02:03" gives 3
        // + 2·60 + 1·3600 = 3723. A part that is not a number counts as 0.
        for (i in parts.indices.reversed()) {
            sec += (parts[i].trim().toLongOrNull() ?: 0L) * multiplier
            multiplier *= 60
        }
        return sec.toInt()
    }

    /**
     * 简单LRC解析
     */
    internal fun parseLrcToLines(lrc: String): List<KgLyricLoader.LyricLine> {
        val lines = mutableListOf<KgLyricLoader.LyricLine>()
        // Matches [mm:ss], [mm:ss.xx] or [mm:ss:xx]. find looks anywhere in the line and takes
        // only the first tag, so a line with several time tags gives one entry whose text still
        // holds the later tags.
        val regex = Regex("""\[(\d+):(\d+)(?:[.:](\d+))?](.*)""")
        for (line in lrc.lines()) {
            // Lines with no time tag, such as blank lines, are skipped. The output keeps input
            // order and is not sorted by time.
            val m = regex.find(line) ?: continue
            val min = m.groupValues[1].toLongOrNull() ?: 0L
            val sec = m.groupValues[2].toLongOrNull() ?: 0L
            val msStr = m.groupValues[3].ifBlank { "0" }
            var ms = msStr.toLongOrNull() ?: 0L
            // A two-digit fraction is read as hundredths, so "[01:02.50]Hi" gives (60 + 2)·1000 +
            // 500 = 62500 ms. Three digits are read as milliseconds, and a single digit is used as
            // its raw value.
            if (msStr.length == 2) ms *= 10
            val timeMs = (min * 60 + sec) * 1000 + ms
            val text = m.groupValues[4].trim()
            lines.add(KgLyricLoader.LyricLine(timeMs, text))
        }
        return lines
    }

    /**
     * Only KG returns data. Every other source gives null, just as a KG lookup that finds nothing
     * does.
     */
    suspend fun getPlaylistDetail(specialId: String, type: SourceType = currentSource): PlaylistDetail? {
        return when (type) {
            SourceType.KW -> null
            SourceType.TX, SourceType.MG, SourceType.WY -> null
            SourceType.KG -> {
                val result = KgPlaylistLoader.getPlaylistDetail(specialId)
                if (result != null) {
                    PlaylistDetail(
                        info = result.info.toPlaylistInfo(),
                        songs = result.songs.map { it.toSong(SOURCE_KG) }
                    )
                } else {
                    null
                }
            }
        }
    }

    /**
     * Only KG has tags. The other sources return an empty list.
     */
    suspend fun getPlaylistTags(type: SourceType = currentSource): List<PlaylistTag> {
        return when (type) {
            SourceType.KW -> emptyList()
            SourceType.TX, SourceType.MG, SourceType.WY -> emptyList()
            SourceType.KG -> {
                KgPlaylistLoader.getPlaylistTags().map { PlaylistTag(it.id, it.name, it.tid) }
            }
        }
    }

    /**
     * Only KG forwards the tag, page and pageSize. The other sources return an empty list.
     */
    suspend fun getPlaylistsByTag(tagId: String, page: Int = 1, pageSize: Int = 30, type: SourceType = currentSource): List<PlaylistInfo> {
        return when (type) {
            SourceType.KW -> emptyList()
            SourceType.TX, SourceType.MG, SourceType.WY -> emptyList()
            SourceType.KG -> {
                val results = KgPlaylistLoader.getPlaylistsByTag(tagId, page, pageSize)
                results.map { it.toPlaylistInfo() }
            }
        }
    }

    /**
     * KW and KG each have a board source; TX, MG and WY return an empty list.
     */
    suspend fun getLeaderboards(type: SourceType = currentSource): List<BoardCategory> {
        return when (type) {
            SourceType.KW -> {
                KwMusicSource.getLeaderboards().map { category ->
                    BoardCategory(category.title, category.boards.map { it.toBoardInfo() })
                }
            }
            SourceType.TX, SourceType.MG, SourceType.WY -> emptyList()
            SourceType.KG -> {
                KgLeaderboardLoader.getLeaderboards().map { category ->
                    BoardCategory(category.title, category.boards.map { it.toBoardInfo() })
                }
            }
        }
    }

    suspend fun getBoardDetail(rankId: String, type: SourceType = currentSource): BoardDetail? {
        return when (type) {
            SourceType.KW -> {
                // KW board songs use toSongFromKwSource because they come from KwMusicSource
                // rather than from a leaderboard loader.
                val result = KwMusicSource.getBoardDetail(rankId)
                if (result != null) {
                    BoardDetail(
                        info = result.info.toBoardInfo(),
                        songs = result.songs.map { it.toSongFromKwSource(SOURCE_KW) }
                    )
                } else {
                    null
                }
            }
            SourceType.TX, SourceType.MG, SourceType.WY -> null
            SourceType.KG -> {
                val result = KgLeaderboardLoader.getBoardDetail(rankId)
                if (result != null) {
                    BoardDetail(
                        info = result.info.toBoardInfo(),
                        songs = result.songs.map { it.toSong(SOURCE_KG) }
                    )
                } else {
                    null
                }
            }
        }
    }

    /**
     * The source argument is not read; the list always comes from KgHotSearchLoader.
     */
    suspend fun getHotSearch(source: SourceType = currentSource): List<String> {
        return KgHotSearchLoader.getHotSearch()
    }

    /**
     * The source argument is not read; suggestions always come from the KG tips loader.
     */
    suspend fun getSearchTips(keyword: String, source: SourceType = currentSource): List<String> {
        return SearchTipLoader.getKgSearchTips(keyword)
    }

    suspend fun isSourceEnabled(): Boolean {
        return SourceStatusApi.isSourceEnabled()
    }

    suspend fun getSourceStatusMap(): Map<String, Boolean> {
        return SourceStatusApi.getSourceStatusMap()
    }

    internal fun KgSearchLoader.Song.toSong(sourceTag: String) = Song(
        name = name,
        artist = artist,
        album = album,
        coverUrl = coverUrl,
        hash = hash,
        duration = duration,
        hqHash = hqHash,
        sqHash = sqHash,
        id = id,
        localPath = localPath,
        source = sourceTag,
        qualityTags = qualityTags
    )

    /**
     * Copies every field and sets source to the given tag, which getBoardDetail passes as
     * SOURCE_KW.
     */
    internal fun KwMusicSource.Song.toSongFromKwSource(sourceTag: String) = Song(
        name = name,
        artist = artist,
        album = album,
        coverUrl = coverUrl,
        hash = hash,
        duration = duration,
        hqHash = hqHash,
        sqHash = sqHash,
        id = id,
        localPath = localPath,
        source = sourceTag,
        qualityTags = qualityTags
    )

    private fun KgPlaylistLoader.PlaylistInfo.toPlaylistInfo() = PlaylistInfo(
        id = id,
        name = name,
        img = img,
        author = author,
        total = total
    )

    private fun KgLeaderboardLoader.BoardInfo.toBoardInfo() = BoardInfo(
        id = id,
        title = title,
        description = description,
        coverImg = coverImg
    )

    private fun KwLeaderboardLoader.BoardInfo.toBoardInfo() = BoardInfo(
        id = id,
        title = title,
        description = description,
        coverImg = coverImg
    )

    private fun KwMusicSource.BoardInfo.toBoardInfo() = BoardInfo(
        id = id,
        title = title,
        description = description,
        coverImg = coverImg
    )

    /**
     * 125 gives "02:05". Minutes do not roll over into hours, so 3600 gives "60:00".
     */
    fun formatDuration(seconds: Int): String {
        val mins = seconds / 60
        val secs = seconds % 60
        return "%02d:%02d".format(mins, secs)
    }

    /**
     * Lists every Quality from highest to lowest, the reverse of declaration order.
     */
    fun getSupportedQualities(): List<Quality> {
        return listOf(
            Quality.CIYUANXI_VIPER_MASTER,
            Quality.EXCLUSIVE_AI_MASTER,
            Quality.AI_MASTER,
            Quality.PANORAMA_MASTER,
            Quality.ZHEN_MASTER,
            Quality.CIYUANXI_MASTER,
            Quality.SUPER,
            Quality.HIGH,
            Quality.STANDARD,
            Quality.LOW
        )
    }

    /**
     * True for the six master levels and false for LOW, STANDARD, HIGH and SUPER.
     */
    fun isMasterQuality(q: Quality): Boolean {
        return q == Quality.CIYUANXI_MASTER ||
               q == Quality.ZHEN_MASTER ||
               q == Quality.PANORAMA_MASTER ||
               q == Quality.AI_MASTER ||
               q == Quality.EXCLUSIVE_AI_MASTER ||
               q == Quality.CIYUANXI_VIPER_MASTER
    }

    /** 母带音质加载失败时的分级降级：SUPER → HIGH → STANDARD */
    suspend fun fetchMasterFallbackUrl(
        id: String, hash: String, hqHash: String = "", sqHash: String = "",
        type: SourceType
    ): String? {
        // Tries SUPER, then HIGH, then STANDARD, and returns the first non-null URL. An exception
        // in one attempt is swallowed so the next level is tried, and a disabled source gives null
        // at every level.
        for (fallback in listOf(Quality.SUPER, Quality.HIGH, Quality.STANDARD)) {
            try {
                val url = getPlayUrl(id, hash, hqHash, sqHash, fallback, type)
                if (url != null) return url
            } catch (_: Exception) {}
        }
        return null
    }

    /**
     * The when covers every Quality, so a new enum value needs a branch here and in each of the
     * three mapping functions below.
     */
    fun qualityToString(quality: Quality): String {
        return when (quality) {
            Quality.LOW -> "标准"
            Quality.STANDARD -> "高品质"
            Quality.HIGH -> "无损"
            Quality.SUPER -> "高解析"
            Quality.CIYUANXI_MASTER -> "次惜母带"
            Quality.ZHEN_MASTER -> "次惜·臻母带"
            Quality.PANORAMA_MASTER -> "次惜·全景母带"
            Quality.AI_MASTER -> "次惜·AI母带"
            Quality.EXCLUSIVE_AI_MASTER -> "次惜·独家AI母带"
            Quality.CIYUANXI_VIPER_MASTER -> "次惜蝰蛇"
        }
    }

    /**
     * Maps the four basic levels one to one, and all six master levels to SUPER.
     */
    internal fun Quality.toKgQuality(): KgPlayUrlLoader.Quality {
        return when (this) {
            Quality.LOW -> KgPlayUrlLoader.Quality.LOW
            Quality.STANDARD -> KgPlayUrlLoader.Quality.STANDARD
            Quality.HIGH -> KgPlayUrlLoader.Quality.HIGH
            Quality.SUPER -> KgPlayUrlLoader.Quality.SUPER
            Quality.CIYUANXI_MASTER -> KgPlayUrlLoader.Quality.SUPER
            Quality.ZHEN_MASTER -> KgPlayUrlLoader.Quality.SUPER
            Quality.PANORAMA_MASTER -> KgPlayUrlLoader.Quality.SUPER
            Quality.AI_MASTER -> KgPlayUrlLoader.Quality.SUPER
            Quality.EXCLUSIVE_AI_MASTER -> KgPlayUrlLoader.Quality.SUPER
            Quality.CIYUANXI_VIPER_MASTER -> KgPlayUrlLoader.Quality.SUPER
        }
    }

    /**
     * Same mapping as toKgQuality: four levels one to one, all six master levels to SUPER.
     */
    private fun Quality.toKwQuality(): KwPlayUrlLoader.Quality {
        return when (this) {
            Quality.LOW -> KwPlayUrlLoader.Quality.LOW
            Quality.STANDARD -> KwPlayUrlLoader.Quality.STANDARD
            Quality.HIGH -> KwPlayUrlLoader.Quality.HIGH
            Quality.SUPER -> KwPlayUrlLoader.Quality.SUPER
            Quality.CIYUANXI_MASTER -> KwPlayUrlLoader.Quality.SUPER
            Quality.ZHEN_MASTER -> KwPlayUrlLoader.Quality.SUPER
            Quality.PANORAMA_MASTER -> KwPlayUrlLoader.Quality.SUPER
            Quality.AI_MASTER -> KwPlayUrlLoader.Quality.SUPER
            Quality.EXCLUSIVE_AI_MASTER -> KwPlayUrlLoader.Quality.SUPER
            Quality.CIYUANXI_VIPER_MASTER -> KwPlayUrlLoader.Quality.SUPER
        }
    }

    /**
     * Same mapping again, onto KwMusicSource's own Quality type.
     */
    internal fun Quality.toKwMusicSourceQuality(): KwMusicSource.Quality {
        return when (this) {
            Quality.LOW -> KwMusicSource.Quality.LOW
            Quality.STANDARD -> KwMusicSource.Quality.STANDARD
            Quality.HIGH -> KwMusicSource.Quality.HIGH
            Quality.SUPER -> KwMusicSource.Quality.SUPER
            Quality.CIYUANXI_MASTER -> KwMusicSource.Quality.SUPER
            Quality.ZHEN_MASTER -> KwMusicSource.Quality.SUPER
            Quality.PANORAMA_MASTER -> KwMusicSource.Quality.SUPER
            Quality.AI_MASTER -> KwMusicSource.Quality.SUPER
            Quality.EXCLUSIVE_AI_MASTER -> KwMusicSource.Quality.SUPER
            Quality.CIYUANXI_VIPER_MASTER -> KwMusicSource.Quality.SUPER
        }
    }

    private fun KwLeaderboardLoader.Song.toSong(sourceTag: String) = Song(
        name = name,
        artist = artist,
        album = album,
        coverUrl = coverUrl,
        hash = hash,
        duration = duration,
        hqHash = hqHash,
        sqHash = sqHash,
        id = id,
        localPath = localPath,
        source = sourceTag,
        qualityTags = qualityTags
    )

    /**
     * Passes arguments by position, so their order must match TrackInfo's constructor. album,
     * hqHash and sqHash are not carried over.
     */
    fun Song.toTrackInfo() = MusicPlayer.TrackInfo(
        name,
        artist,
        coverUrl,
        hash,
        duration,
        id,
        localPath,
        qualityTags,
        source
    )

    /**
     * Converts each song with toTrackInfo and keeps list order.
     */
    fun List<Song>.toTrackInfoList() = map { it.toTrackInfo() }
}
