/*
 * Turns the counts gathered by an add job into user feedback. If anything was added, it shows a
 * summary toast, calls onAdded with the playlist name and passes the dismissal state to
 * handleDismiss; otherwise it shows a failure toast.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlin.jvm.internal.Ref

class AddResultReporter(
    private val successCount: Ref.IntRef,
    private val context: Context,
    private val item: UnifiedPlaylistItem,
    private val failCount: Ref.IntRef,
    private val onAdded: (String) -> Unit,
    private val dismissing: MutableState<Boolean>,
    private val visible: MutableState<Boolean>,
    private val adding: MutableState<Boolean>
) {
    fun report() {
        if (successCount.element > 0) {
            // For example, 3 added and 1 failed names 3 and the playlist plus a suffix for the 1;
            // with a failCount of 0 the suffix is empty.
            Toast.makeText(context, "已添加 ${successCount.element} 首到「${item.name}」${if (failCount.element > 0) "，${failCount.element} 首已存在或失败" else ""}", Toast.LENGTH_SHORT).show()
            onAdded(item.name)
            handleDismiss(dismissing, visible)
        } else {
            Toast.makeText(context, "添加失败：歌曲可能已存在", Toast.LENGTH_SHORT).show()
        }
        // The flag is reset in both branches so the click guard releases.
        adding.value = false
    }
}
