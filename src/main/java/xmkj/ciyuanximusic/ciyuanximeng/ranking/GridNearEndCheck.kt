package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** True when the visible items reach within 5 entries of the end of the list. */
class GridNearEndCheck(
    private val gridState: LazyGridState,
    private val rankingList: SnapshotStateList<*>
) : () -> Boolean {
    /**
     * An empty or short list always counts as near the end, because the threshold is zero or
     * negative.
     */
    override fun invoke(): Boolean {
        val layoutInfo = gridState.layoutInfo
        // This is one past the last visible index: first 10 plus 8 visible gives 18, and 18 >= 20
        // - 5.
        val lastVisible = gridState.firstVisibleItemIndex + layoutInfo.visibleItemsInfo.size
        return lastVisible >= rankingList.size - 5
    }
}
