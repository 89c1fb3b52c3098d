/*
 * Serves as a click callback that starts at most one add of the given songs to a playlist at a
 * time. It launches AddSongsJob in the supplied scope.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AddSongsClickHandler(
    private val scope: CoroutineScope,
    private val adding: MutableState<Boolean>,
    private val item: UnifiedPlaylistItem,
    private val songs: List<xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.Song>,
    private val context: Context,
    private val onAdded: (String) -> Unit,
    private val dismissing: MutableState<Boolean>,
    private val visible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // This check-and-set ignores clicks while a job runs; only the job's reporters clear the
        // flag.
        if (adding.value) return
        adding.value = true

        scope.launch {
            AddSongsJob(item, songs, context, onAdded, dismissing, visible, adding).run()
        }
    }
}
