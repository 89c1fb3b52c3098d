/*
 * Imports an external playlist's songs into an existing cloud playlist in chunks, reporting
 * progress before and after each chunk. Each chunk is converted with toMusicSourceSong and sent
 * through one bulk PlaylistApi call, and if that call fails its songs are sent one at a time. A
 * thrown error ends the import as a failed Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import xmkj.ciyuanximusic.ciyuanximeng.util.ExternalPlaylistImporter.ImportProgress
import xmkj.ciyuanximusic.ciyuanximeng.util.ExternalPlaylistImporter.ImportedPlaylist

internal suspend fun importToCloudExistingBatch(
    playlist: ImportedPlaylist,
    targetPlaylistId: Long,
    onProgress: (ImportProgress) -> Unit,
    ciyuanxiId: String
): Result<Long> {
    return try {
        val total = playlist.songs.size
        // More than 1000 songs switches to the large endpoint and 1000-song chunks, so 2500 songs
        // run as 1000, 1000, 500, while 250 songs run as 100, 100, 50.
        val isLarge = total > 1000
        val chunkSize = if (isLarge) 1000 else 100
        val modeLabel = if (isLarge) "超大歌单模式（1000首/批）" else "普通批量模式（100首/批）"

        Log.i("ExtPlaylistImporter", "importToCloudExisting: total=$total, $modeLabel")

        var processed = 0
        var added = 0
        var duplicates = 0

        playlist.songs.chunked(chunkSize).forEach { chunk ->
            val batchStart = processed + 1
            val batchEnd = minOf(processed + chunk.size, total)
            onProgress(ImportProgress(processed, total, "正在导入第 $batchStart-$batchEnd 首（$modeLabel）..."))

            val songs = chunk.map { ExternalPlaylistImporter.toMusicSourceSong(it) }
            val batchResult = if (isLarge) {
                PlaylistApi.batchAddSongsToPlaylistLarge(ciyuanxiId, targetPlaylistId, songs)
            } else {
                PlaylistApi.batchAddSongsToPlaylist(ciyuanxiId, targetPlaylistId, songs)
            }

            if (batchResult.isSuccess) {
                val resp = batchResult.getOrNull()
                // A null response or one without an added field counts the whole chunk as added.
                added += resp?.optInt("added", chunk.size) ?: chunk.size
                duplicates += resp?.optInt("duplicates", 0) ?: 0
            } else {
                Log.w("ExtPlaylistImporter", "batch add failed, fallback to single: ${batchResult.exceptionOrNull()?.message}")
                // In this fallback, duplicates are not counted.
                chunk.forEach { song ->
                    // A failing single add must not abort the remaining songs
                    val addResult = runCatching {
                        PlaylistApi.addSongToPlaylist(
                            ciyuanxiId,
                            targetPlaylistId,
                            ExternalPlaylistImporter.toMusicSourceSong(song)
                        )
                    }
                    if (addResult.isSuccess) {
                        added++
                    }
                }
            }
            // Advances by the chunk size even when some songs failed, so progress always ends at
            // total.
            processed += chunk.size
            onProgress(ImportProgress(processed, total, "已完成 $processed / $total 首（新增 $added，重复 $duplicates）"))
        }

        // Returns the given target id; the added and duplicate counts reach the caller only
        // through progress messages.
        Result.success(targetPlaylistId)
    } catch (err: Throwable) {
        Result.failure(err)
    }
}
