/*
 * Declares what a music source plugin must provide: descriptive metadata, plus suspending calls to
 * search, resolve a playable media source at a given quality, list charts and chart details, and
 * fetch lyrics.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

interface MusicFreePlugin {
    val platform: String
    val version: String
    val author: String
    val description: String
    val supportedSearchType: List<String>

    suspend fun search(keyword: String, page: Int, type: String): MFSearchResult
    suspend fun getMediaSource(song: MFSong, quality: String): MFMediaSource
    suspend fun getTopLists(): List<MFBoardCategory>
    suspend fun getTopListDetail(id: String): MFBoardDetail?
    suspend fun getLyric(song: MFSong): MFLyricInfo?
}
