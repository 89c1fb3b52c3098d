/*
 * Imports an already parsed external playlist into a new cloud playlist and returns the new
 * playlist id in a Result. It first tries to download and upload the cover, then creates the
 * playlist, and only after that sends songs in batches, falling back to one call per song when a
 * batch fails. Progress goes to the caller's callback before the cover step, before creation, and
 * before and after each batch. An exception outside the cover step and the per-song fallback ends
 * the import as a failed Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.util.Log

/**
 * 核心导入方法：写入云端歌单。
 *
 * 批量写入说明：
 * - 把整张表按批次打包到 [PlaylistApi.batchAddSongsToPlaylist]，
 *   HTTP 调用为 1 次/批（每批 100 首）。
 * - 超大歌单（>1000 首）切到 [PlaylistApi.batchAddSongsToPlaylistLarge]，每批 1000 首。
 * - 批量失败时退回到逐首添加。
 *
 * 进度回调说明：
 * - 上传阶段一次过上报一条"正在上传封面"
 * - 创建歌单上报一次
 * - 写入阶段按批次上报：已完成数 / 新增数 / 重复数
 */
internal suspend fun importToCloudBlock(
        playlist: ExternalPlaylistImporter.ImportedPlaylist,
        onProgress: (ExternalPlaylistImporter.ImportProgress) -> Unit,
        ciyuanxiId: String,
        context: Context
): Result<Long> = kotlin.runCatching {
        val tag = "ExtPlaylistImporter"

        // 上传歌单封面：用解析阶段拿到的封面 URL 下载后上传，失败则不带封面
        var coverId = ""
        // Both stay empty when there is no cover or the upload fails, and are passed unchanged to
        // createPlaylist.
        var coverKeyCol = ""
        if (playlist.info.coverUrl.isNotBlank()) {
                onProgress(
                        ExternalPlaylistImporter.ImportProgress(
                                0,
                                playlist.songs.size,
                                "正在上传歌单封面..."
                        )
                )
                // Any throwable from the download or the upload is swallowed here, so the playlist
                // is still created, just without a cover.
                try {
                        val tempFile =
                                ExternalPlaylistImporter.downloadCoverToTemp(
                                        context,
                                        playlist.info.coverUrl
                                )
                        if (tempFile != null && tempFile.exists()) {
                                // getOrNull drops a failed upload; on success the pair's first
                                // value becomes the cover id and the second the key.
                                PlaylistApi.uploadCover(ciyuanxiId, tempFile).getOrNull()
                                        ?.let {
                                                coverId = it.first
                                                coverKeyCol = it.second
                                        }
                                tempFile.delete()
                        }
                } catch (e: Throwable) {
                        // ignore
                }
        }

        // 创建云端歌单
        onProgress(
                ExternalPlaylistImporter.ImportProgress(
                        0,
                        playlist.songs.size,
                        "正在创建云端歌单..."
                )
        )
        // A blank parsed name is replaced by a default name, so the playlist is never created with
        // an empty title.
        val safeName = playlist.info.name.ifBlank { "导入的歌单" }
        // getOrThrow rethrows a creation failure, which the outer runCatching turns into this
        // function's failed Result before any song is sent.
        val playlistId =
                PlaylistApi.createPlaylist(
                        ciyuanxiId,
                        safeName,
                        playlist.info.desc,
                        coverId,
                        coverKeyCol
                ).getOrThrow()

        val total = playlist.songs.size

        // 根据歌单规模切换批量策略：
        // - ≤1000 首走常规批量接口
        // - >1000 首走超大歌单接口
        val isLarge = total > 1000
        // For example, 2500 songs give batches of 1000, 1000 and 500, while 250 songs give batches
        // of 100, 100 and 50.
        val batchSize = if (isLarge) 1000 else 100 // 单 HTTP 调用里塞多少首
        val modeLabel = if (isLarge) "超大歌单模式（1000首/批）" else "普通批量模式（100首/批）"

        Log.i(tag, "importToCloud: total=$total, $modeLabel")

        var processed = 0
        var imported = 0
        var duplicateCount = 0

        // An empty song list skips this loop, so the id of an empty playlist is returned. With
        // 2500 songs the last batch reports "正在导入第 2001-2500 首".
        playlist.songs.chunked(batchSize).forEach { chunk ->
                onProgress(
                        ExternalPlaylistImporter.ImportProgress(
                                processed,
                                total,
                                "正在导入第 ${processed + 1}-${(processed + chunk.size).coerceAtMost(
                            total
                        )} 首（$modeLabel）..."
                        )
                )
                // 把每个 ImportSong 转成 MusicSourceSong
                val sourceSongs =
                        chunk.map { ExternalPlaylistImporter.toMusicSourceSong(it) }

                val result =
                        if (isLarge) PlaylistApi.batchAddSongsToPlaylistLarge(
                                        ciyuanxiId,
                                        playlistId,
                                        sourceSongs
                                )
                                else
                                PlaylistApi.batchAddSongsToPlaylist(
                                        ciyuanxiId,
                                        playlistId,
                                        sourceSongs
                                )

                if (result.isSuccess) {
                        val body = result.getOrNull()
                        // A missing "added" field or a null body counts the whole chunk as added,
                        // and a missing "duplicates" field counts none.
                        imported += (body?.optInt("added", chunk.size) ?: chunk.size)
                        duplicateCount += (body?.optInt("duplicates", 0) ?: 0)
                } else {
                        // 退到单首添加
                        Log.w(
                                tag,
                                "batch add failed, fallback to single: ${result.exceptionOrNull()?.message}"
                        )
                        // Each song is retried on its own, and it counts as imported whenever the
                        // call returns without throwing. Exceptions are dropped, and this path
                        // never adds to duplicateCount.
                        chunk.forEach { song ->
                                kotlin.runCatching {
                                                val single =
                                                        ExternalPlaylistImporter
                                                                .toMusicSourceSong(song)
                                                PlaylistApi.addSongToPlaylist(
                                                        ciyuanxiId,
                                                        playlistId,
                                                        single
                                                )
                                        }
                                        .onSuccess { imported++ }
                        }
                }

                // processed advances by the full chunk size even when songs fail, so the final
                // report always shows processed equal to total.
                processed += chunk.size
                onProgress(
                        ExternalPlaylistImporter.ImportProgress(
                                processed,
                                total,
                                "已完成 $processed / $total 首（新增 $imported，重复 $duplicateCount）"
                        )
                )
        }

        // As the last expression, the playlist id becomes the success value of the Result.
        playlistId
}
