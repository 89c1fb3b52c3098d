package xmkj.ciyuanximusic.ciyuanximeng.util

/**
 * 按音源代码（kg/kw/tx/wy/mg）分发搜索，结果转成 MusicSourceService.Song，source 为该音源的标签。
 */
object LxSdkSearchManager {

    /**
     * Each loader's own page size applies. Unknown codes search kg, as SourceType.fromTag does.
     */
    suspend fun search(code: String, keyword: String, page: Int): MusicSourceService.SearchResult = with(MusicSourceService) {
        val tag = MusicSourceService.SourceType.values().find { it.code == code }?.tag ?: SOURCE_KG
        when (code) {
            "kw" -> KwMusicSource.search(keyword, page).let { r -> MusicSourceService.SearchResult(r.list.map { it.toSongFromKwSource(tag) }, r.total, r.page, r.pageSize, r.isEnd) }
            "tx" -> TxSearchLoader.search(keyword, page).let { r -> MusicSourceService.SearchResult(r.list.map { it.toSong(tag) }, r.total, r.page, r.pageSize, r.isEnd) }
            "wy" -> WySearchLoader.search(keyword, page).let { r -> MusicSourceService.SearchResult(r.list.map { it.toSong(tag) }, r.total, r.page, r.pageSize, r.isEnd) }
            "mg" -> MgSearchLoader.search(keyword, page).let { r -> MusicSourceService.SearchResult(r.list.map { it.toSong(tag) }, r.total, r.page, r.pageSize, r.isEnd) }
            else -> KgSearchLoader.search(keyword, page).let { r -> MusicSourceService.SearchResult(r.list.map { it.toSong(tag) }, r.total, r.page, r.pageSize, r.isEnd) }
        }
    }
}
