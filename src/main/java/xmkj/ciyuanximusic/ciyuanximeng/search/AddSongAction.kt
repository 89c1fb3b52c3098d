/*
 * Adds a song to a playlist chosen in the search sheet and works as a no-argument callback. A
 * cloud playlist is updated through PlaylistApi and a local one through LocalPlaylistManager.
 * addingDelegate is a busy flag shared with the caller: it is set before the coroutine starts and
 * cleared on the main thread when the add finishes or throws. On success the action shows a toast,
 * passes the playlist name to onAdded and starts the sheet's exit through handleDismiss, using the
 * dismissing and visible states it shares with TapDismissHandler.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

internal class AddSongAction(
    private val scope: CoroutineScope,
    private val addingDelegate: MutableState<Boolean>,
    private val item: UnifiedPlaylistItem,
    private val song: MusicSourceService.Song,
    private val context: Context,
    private val onAdded: (String) -> Unit,
    private val dismissingDelegate: MutableState<Boolean>,
    private val visibleDelegate: MutableState<Boolean>
) : Function0<Unit> {
    /**
     * Forwards to addSong, so an instance can be passed wherever a () -> Unit click handler is
     * expected.
     */
    override operator fun invoke() {
        return this.addSong()
    }

    fun addSong() {
        // Ignore taps while an add is already in progress
        if (addingDelegate.value) {
            return
        }
        addingDelegate.value = true
        // The add runs on scope's dispatcher, and every toast and flag reset is switched to Main
        // with withContext.
        scope.launch {
            try {
                if (item.isCloud) {
                    val ciyuanxiId = UserSession.ciyuanxiId
                    val cloudId = item.cloudId
                    // A failure returned inside the Result goes to the else branch with its
                    // message, while a thrown exception goes to the catch block.
                    val result = PlaylistApi.addSongToPlaylist(ciyuanxiId, cloudId, song)
                    withContext(Dispatchers.Main) {
                        if (result.isSuccess) {
                            Toast.makeText(context, "已添加到「${item.name}」", 0).show()
                            onAdded(item.name)
                            // handleDismiss does nothing on repeat calls, so the sheet's exit
                            // starts only once even if a tap already began it.
                            handleDismiss(dismissingDelegate, visibleDelegate)
                        } else {
                            Toast.makeText(context, "添加失败：${result.exceptionOrNull()?.message}", 0)
                                .show()
                        }
                        addingDelegate.value = false
                    }
                } else {
                    val localSong = LocalPlaylistManager.toLocalSong(song)
                    // A false result is shown as the song already being in the playlist.
                    val ok = LocalPlaylistManager.addSongToPlaylist(item.id, localSong)
                    withContext(Dispatchers.Main) {
                        if (ok) {
                            Toast.makeText(context, "已添加到「${item.name}」", 0).show()
                            onAdded(item.name)
                            handleDismiss(dismissingDelegate, visibleDelegate)
                        } else {
                            Toast.makeText(context, "歌曲已在歌单中", 0).show()
                        }
                        addingDelegate.value = false
                    }
                }
            } catch (e: Exception) {
                // Clearing the flag here keeps a thrown exception from leaving later taps ignored.
                withContext(Dispatchers.Main) {
                    Toast.makeText(context, "添加异常：${e.message}", 0).show()
                    addingDelegate.value = false
                }
            }
        }
    }
}
