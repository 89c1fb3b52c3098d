package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 外部歌单导入：解析酷狗歌单链接（special 的歌单 ID），导入为本地歌单、新的云端歌单或已有歌单。
 */
object ExternalPlaylistImporter {
    data class Info(val name: String, val desc: String, val coverUrl: String)

    data class ImportSong(
        val name: String,
        val artist: String,
        val album: String,
        val coverUrl: String,
        val hash: String,
        val duration: Int,
        val id: String,
        val source: String
    )

    data class ImportedPlaylist(val info: Info, val songs: List<ImportSong>)

    data class ImportProgress(val current: Int, val total: Int, val message: String)

    private val specialId = Regex("""special(?:id=|/single/)(\d+)""")

    suspend fun parse(link: String): Result<ImportedPlaylist> = runCatching {
        if (!link.contains("kugou.com")) throw Exception("暂不支持该链接，请粘贴酷狗歌单链接")
        val id = specialId.find(link)?.groupValues?.get(1) ?: throw Exception("链接中没有歌单ID")
        val detail = MusicSourceService.getPlaylistDetail(id, MusicSourceService.SourceType.KG)
            ?: throw Exception("歌单解析失败，请检查链接")
        ImportedPlaylist(
            Info(detail.info.name, detail.info.author.let { if (it.isEmpty()) "" else "来自 $it 的歌单" }, detail.info.img),
            detail.songs.map { ImportSong(it.name, it.artist, it.album, it.coverUrl, it.hash, it.duration, it.id, it.source) }
        )
    }

    suspend fun downloadCoverToTemp(context: Context, url: String): File? = withContext(Dispatchers.IO) {
        runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            try {
                if (conn.responseCode != 200) return@runCatching null
                File(context.cacheDir, "import_cover_${System.currentTimeMillis()}.jpg").also { f ->
                    conn.inputStream.use { input -> f.outputStream().use { input.copyTo(it) } }
                }
            } finally {
                conn.disconnect()
            }
        }.getOrNull()
    }

    fun toMusicSourceSong(song: ImportSong): MusicSourceService.Song = MusicSourceService.Song(
        name = song.name, artist = song.artist, album = song.album, coverUrl = song.coverUrl,
        hash = song.hash, duration = song.duration, id = song.id, source = song.source
    )

    /** 导入为新的云端歌单，返回其 ID */
    suspend fun importToCloud(context: Context, playlist: ImportedPlaylist, ciyuanxiId: String, onProgress: (ImportProgress) -> Unit) =
        importToCloudBlock(playlist, onProgress, ciyuanxiId, context)

    /** 导入到已有的云端歌单 */
    suspend fun importToCloudExisting(playlist: ImportedPlaylist, targetPlaylistId: Long, ciyuanxiId: String, onProgress: (ImportProgress) -> Unit) =
        importToCloudExistingBatch(playlist, targetPlaylistId, onProgress, ciyuanxiId)

    /** 导入到本地歌单：[targetPlaylistId] 为空时新建一个（带封面），返回歌单 ID */
    suspend fun importToLocal(
        context: Context,
        playlist: ImportedPlaylist,
        targetPlaylistId: String?,
        onProgress: (ImportProgress) -> Unit
    ): Result<String> = runCatching {
        val total = playlist.songs.size
        val id = targetPlaylistId ?: run {
            val cover = if (playlist.info.coverUrl.isBlank()) null else downloadCoverToTemp(context, playlist.info.coverUrl)
            LocalPlaylistManager.createPlaylist(playlist.info.name.ifBlank { "导入的歌单" }, playlist.info.desc, cover?.absolutePath ?: "")
        }
        var added = 0
        playlist.songs.forEachIndexed { i, song ->
            if (LocalPlaylistManager.addSongToPlaylist(id, LocalPlaylistManager.toLocalSong(toMusicSourceSong(song)))) added++
            onProgress(ImportProgress(i + 1, total, "已完成 ${i + 1} / $total 首（新增 $added，重复 ${i + 1 - added}）"))
        }
        id
    }
}
