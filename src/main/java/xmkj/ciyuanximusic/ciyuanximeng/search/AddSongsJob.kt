/*
 * Adds songs to a cloud or local playlist, counting each success and failure, then reports the
 * outcome on the main thread. Cloud adds go one song at a time through CloudSongAdder on the IO
 * dispatcher; local adds convert each song and call LocalPlaylistManager. An exception stops the
 * loop and is shown by AddErrorReporter instead.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager

class AddSongsJob(
    private val item: UnifiedPlaylistItem,
    private val songs: List<xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.Song>,
    private val context: Context,
    private val onAdded: (String) -> Unit,
    private val dismissing: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val adding: MutableState<Boolean>
) {
    suspend fun run() {
        // The counts live in IntRef holders so the reporter reads the same final values.
        val successCount = Ref.IntRef()
        val failCount = Ref.IntRef()

        try {
            if (item.isCloud) {
                val ciyuanxiId = xmkj.ciyuanximusic.ciyuanximeng.util.UserSession.ciyuanxiId
                songs.forEach { song ->
                    val result = withContext(Dispatchers.IO) {
                        CloudSongAdder(ciyuanxiId, item, song).add()
                    }
                    // A failed Result is counted rather than thrown, so the remaining songs are
                    // still tried.
                    if (result.isSuccess) successCount.element++ else failCount.element++
                }
            } else {
                val localSongs = songs.map { LocalPlaylistManager.toLocalSong(it) }
                localSongs.forEach { song ->
                    val ok = LocalPlaylistManager.addSongToPlaylist(item.id, song)
                    if (ok) successCount.element++ else failCount.element++
                }
            }
            // Toasts and state writes run on Main because the cloud loop switches dispatchers.
            withContext(Dispatchers.Main) {
                AddResultReporter(
                    successCount,
                    context,
                    item,
                    failCount,
                    onAdded,
                    dismissing,
                    visible,
                    adding
                ).report()
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                AddErrorReporter(context, e, adding).report()
            }
        }
    }
}
