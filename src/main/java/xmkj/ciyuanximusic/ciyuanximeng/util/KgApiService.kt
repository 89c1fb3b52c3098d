/*
 * Gives one entry point that forwards search, play-link, lyric, playlist, leaderboard, hot-search
 * and search-tip requests to separate loader objects, adding only default arguments and keeping no
 * state of its own. Two methods chain these calls: searchMusicComplete wraps one search page into
 * MusicSearchResult, and getCompletePlayInfo gets a play link first and only then asks for lyrics.
 * QualityMapper turns each Quality constant into a level string and a display label. initialize
 * only writes a log entry, and checkServiceStatus returns fixed values.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

/**
 * 酷狗API服务 - 整合所有酷狗API功能
 * 基于ikun音源适配落雪音源架构
 */
object KgApiService {

    /**
     * 搜索歌曲
     */
    suspend fun searchMusic(keyword: String, page: Int = 1, pageSize: Int = 30): KgSearchLoader.SearchResult {
        return KgSearchLoader.search(keyword, page, pageSize)
    }

    /**
     * 获取播放链接
     */
    suspend fun getPlayUrl(
        id: String = "",
        hash: String,
        hqHash: String = "",
        sqHash: String = "",
        quality: KgPlayUrlLoader.Quality = KgPlayUrlLoader.Quality.STANDARD
    ): String? {
        // Empty id, hqHash and sqHash defaults are passed on unchanged. A null result is what
        // getCompletePlayInfo treats as having no playable link.
        return KgPlayUrlLoader.getPlayUrl(id, hash, hqHash, sqHash, quality)
    }

    /**
     * 获取歌词
     */
    suspend fun getLyric(name: String, hash: String, interval: String): KgLyricLoader.LyricInfo? {
        return KgLyricLoader.getLyric(name, hash, interval)
    }

    /**
     * 获取歌单详情
     */
    suspend fun getPlaylistDetail(specialId: String): KgPlaylistLoader.PlaylistDetail? {
        return KgPlaylistLoader.getPlaylistDetail(specialId)
    }

    /**
     * 获取歌单分类
     */
    suspend fun getPlaylistTags(): List<KgPlaylistLoader.PlaylistTag> {
        return KgPlaylistLoader.getPlaylistTags()
    }

    /**
     * 按分类获取歌单列表
     */
    suspend fun getPlaylistsByTag(tagId: String, page: Int = 1, pageSize: Int = 30): List<KgPlaylistLoader.PlaylistInfo> {
        return KgPlaylistLoader.getPlaylistsByTag(tagId, page, pageSize)
    }

    /**
     * 获取排行榜列表
     */
    suspend fun getLeaderboards(): List<KgLeaderboardLoader.BoardCategory> {
        return KgLeaderboardLoader.getLeaderboards()
    }

    /**
     * 获取排行榜歌曲
     */
    suspend fun getBoardDetail(rankId: String): KgLeaderboardLoader.BoardDetail? {
        return KgLeaderboardLoader.getBoardDetail(rankId)
    }

    /**
     * 获取热门搜索
     */
    suspend fun getHotSearch(): List<String> {
        return KgHotSearchLoader.getHotSearch()
    }

    /**
     * 格式化时长
     */
    fun formatDuration(seconds: Int): String {
        // Delegates to the search loader, so the lyric request in getCompletePlayInfo gets its
        // interval from the same formatting the search code uses.
        return KgSearchLoader.formatDuration(seconds)
    }

    /**
     * 获取所有支持的音质
     */
    fun getSupportedQualities(): List<KgPlayUrlLoader.Quality> {
        // Lists the four constants from lowest to highest, in the same order as the branches in
        // QualityMapper.
        return listOf(
            KgPlayUrlLoader.Quality.LOW,
            KgPlayUrlLoader.Quality.STANDARD,
            KgPlayUrlLoader.Quality.HIGH,
            KgPlayUrlLoader.Quality.SUPER
        )
    }

    /**
     * 获取搜索建议
     */
    suspend fun getSearchTips(keyword: String): List<String> {
        return SearchTipLoader.getKgSearchTips(keyword)
    }

    /**
     * 质量转换辅助类
     */
    object QualityMapper {
        
        /**
         * 将Quality转换为酷狗质量字符串
         */
        fun qualityToKgLevel(quality: KgPlayUrlLoader.Quality): String {
            // This when has no else branch, so adding a Quality constant stops this from compiling
            // until a branch is added for it. The same holds for qualityToString.
            return when (quality) {
                KgPlayUrlLoader.Quality.LOW -> "128k"
                KgPlayUrlLoader.Quality.STANDARD -> "320k"
                KgPlayUrlLoader.Quality.HIGH -> "flac"
                KgPlayUrlLoader.Quality.SUPER -> "flac24bit"
            }
        }
        
        /**
         * 将Quality转换为中文字符串
         */
        fun qualityToString(quality: KgPlayUrlLoader.Quality): String {
            // The labels are one step up from the constant names: LOW is shown as "标准" and
            // STANDARD as "高品质".
            return when (quality) {
                KgPlayUrlLoader.Quality.LOW -> "标准"
                KgPlayUrlLoader.Quality.STANDARD -> "高品质"
                KgPlayUrlLoader.Quality.HIGH -> "无损"
                KgPlayUrlLoader.Quality.SUPER -> "高解析"
            }
        }
    }
    
    /**
     * 音乐搜索完整流程
     */
    suspend fun searchMusicComplete(keyword: String, page: Int = 1, pageSize: Int = 20): MusicSearchResult {
        // The page size defaults to 20 here, while searchMusic defaults to 30.
        val searchResult = searchMusic(keyword, page, pageSize)
        
        // total counts only the songs on this page, so a full page of 20 gives total 20. hasMore
        // is the inverse of the loader's isEnd flag.
        return MusicSearchResult(
            songs = searchResult.list,
            total = searchResult.list.size, // 实际应该从API获取总数
            hasMore = !searchResult.isEnd,
            page = searchResult.page,
            pageSize = searchResult.pageSize,
            keyword = keyword
        )
    }
    
    /**
     * 音乐播放完整流程 - 封装获取播放链接和歌词的完整逻辑
     */
    suspend fun getCompletePlayInfo(
        song: KgSearchLoader.Song,
        quality: KgPlayUrlLoader.Quality = KgPlayUrlLoader.Quality.STANDARD
    ): CompletePlayInfo? {
        
        // 获取播放链接
        val playUrl = getPlayUrl(
            id = song.id,
            hash = song.hash,
            hqHash = song.hqHash,
            sqHash = song.sqHash,
            quality = quality
        )
        
        // The lyric request only runs after a link is found, so a failed link lookup returns null
        // without a lyric call. The log entry records the hash with a failure flag.
        if (playUrl == null) {
            ApiLogger.log("播放信息", "hash=${song.hash}", false, "未能获取播放链接")
            return null
        }
        
        // 获取歌词
        val lyric = getLyric(
            name = song.name,
            hash = song.hash,
            interval = formatDuration(song.duration)
        )
        
        // The lyric may be null, but the result is still built, so missing lyrics do not block
        // playback. The interval is song.duration in seconds, run through formatDuration.
        return CompletePlayInfo(
            song = song,
            playUrl = playUrl,
            lyric = lyric,
            quality = quality
        )
    }
    
    /**
     * 初始化服务
     */
    fun initialize() {
        // The object holds no state, so no other method needs this call to run first.
        ApiLogger.log("KG API", "初始化", true, "ikun音源已适配落雪音源架构")
    }
    
    /**
     * 检查服务可用性
     */
    fun checkServiceStatus(): ServiceStatus {
        // Every value here is constant: no network check is made, and isAvailable is always true.
        return ServiceStatus(
            isAvailable = true,
            version = "1.1.0",
            features = listOf(
                "音乐搜索",
                "播放链接获取",
                "歌词获取",
                "歌单功能",
                "排行榜",
                "热门搜索"
            )
        )
    }
    
    /**
     * 音乐搜索结果封装
     */
    data class MusicSearchResult(
        val songs: List<KgSearchLoader.Song>,
        val total: Int,
        val hasMore: Boolean,
        val page: Int,
        val pageSize: Int,
        val keyword: String
    )
    
    /**
     * 完整播放信息
     */
    data class CompletePlayInfo(
        val song: KgSearchLoader.Song,
        val playUrl: String,
        val lyric: KgLyricLoader.LyricInfo?,
        val quality: KgPlayUrlLoader.Quality
    )
    
    /**
     * 服务状态
     */
    data class ServiceStatus(
        val isAvailable: Boolean,
        val version: String,
        val features: List<String>
    )

}
