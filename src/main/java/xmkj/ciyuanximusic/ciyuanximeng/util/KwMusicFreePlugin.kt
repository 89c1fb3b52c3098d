/*
 * Adapts KwMusicSource to the MusicFreePlugin interface. Each override calls one KwMusicSource
 * function and converts its results into MF types through the private extension functions at the
 * end. Lyrics are also turned back into LRC text. Unknown quality names fall back to a default.
 * Null results become either null or an empty value.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

/**
 * ikun音源 MusicFree 适配插件。
 *
 * 能力：搜索、获取播放地址、获取歌词、排行榜
 */
class KwMusicFreePlugin : MusicFreePlugin {

    override val platform = "ikun音源"
    override val version = "1.1.0"
    override val author = "ikun聚合音源"
    override val description = "ikun音源（酷我）MusicFree 适配插件"

    override val supportedSearchType = listOf("music", "album", "artist", "sheet")

    /**
     * Unrecognised strings map to STANDARD, so "lossless" or "" both request STANDARD quality.
     */
    private fun mapQuality(quality: String): KwMusicSource.Quality = when (quality) {
        "low" -> KwMusicSource.Quality.LOW
        "standard" -> KwMusicSource.Quality.STANDARD
        "high" -> KwMusicSource.Quality.HIGH
        "super" -> KwMusicSource.Quality.SUPER
        else -> KwMusicSource.Quality.STANDARD
    }

    override suspend fun search(keyword: String, page: Int, type: String): MFSearchResult {
        // Only "music" is searched here; any other type, or a blank keyword, returns an empty
        // MFSearchResult without a network call.
        if (type != "music") return MFSearchResult()
        if (keyword.isBlank()) return MFSearchResult()
        val result = KwMusicSource.search(keyword, page)
        val songs = result.list.map { it.toMFSong() }
        return MFSearchResult(result.isEnd, songs)
    }

    override suspend fun getMediaSource(song: MFSong, quality: String): MFMediaSource {
        val kwQuality = mapQuality(quality)
        val url = KwMusicSource.getPlayUrl(
            id = song.id,
            hash = song.id,          // 复用 id 作为 hash
            quality = kwQuality
        )
        // A null URL becomes an empty string, so callers always receive an MFMediaSource and must
        // check for emptiness themselves.
        return MFMediaSource(url ?: "")
    }

    override suspend fun getLyric(song: MFSong): MFLyricInfo? {
        // A null lyric result returns null without any formatting.
        val lrc = KwMusicSource.getLyric(song.title, song.id, "") ?: return null
        // 将 LyricLine 列表拼回 LRC 字符串，以便 MFLyricInfo 保持接口一致
        val rawLrc = lrc.lyric.joinToString("\n") { line ->
            val m = line.time / 60000
            // Splits milliseconds into parts: 125432 gives m=2, s=5, ms=432, formatted as
            // "[02:05.432]"; minutes above 99 simply print more digits.
            val s = (line.time % 60000) / 1000
            val ms = line.time % 1000
            String.format("[%02d:%02d.%03d]%s", m, s, ms, line.text)
        }
        // Carries both the rebuilt LRC text and the original parsed lines.
        return MFLyricInfo(rawLrc, lrc.lyric)
    }
    override suspend fun getTopLists(): List<MFBoardCategory> {
        return KwMusicSource.getLeaderboards().map { category ->
            MFBoardCategory(
                title = category.title,
                boards = category.boards.map { it.toMFBoardInfo() }
            )
        }
    }

    override suspend fun getTopListDetail(id: String): MFBoardDetail? {
        // A missing board detail yields null rather than an empty board.
        val detail = KwMusicSource.getBoardDetail(id) ?: return null
        return MFBoardDetail(
            info = detail.info.toMFBoardInfo(),
            songs = detail.songs.map { it.toMFSong() }
        )
    }

    // ---------- 数据转换 ----------

    private fun KwMusicSource.Song.toMFSong(): MFSong =
        MFSong(
            id = this.id,
            pluginName = "ikun音源",
            title = this.name,
            artist = this.artist,
            album = this.album,
            artwork = this.coverUrl,
            duration = this.duration,
            qualityTags = this.qualityTags
        )

    private fun KwMusicSource.BoardInfo.toMFBoardInfo(): MFBoardInfo =
        MFBoardInfo(
            id = this.id,
            title = this.title,
            description = this.description,
            coverImg = this.coverImg
        )
}
