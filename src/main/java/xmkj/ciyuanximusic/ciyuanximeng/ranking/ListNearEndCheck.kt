package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.snapshots.SnapshotStateList

/** True when the visible items reach within 5 entries of the end of the list. */
class ListNearEndCheck(
    private val listState: LazyListState,
    private val rankingList: SnapshotStateList<*>
) : () -> Boolean {
    /**
     * With fewer than six items the threshold is zero or negative, so this always returns true.
     */
    override fun invoke(): Boolean {
        val layoutInfo = listState.layoutInfo
        // For example, first 30 plus 6 visible gives 36; with 40 items the threshold is 35, so
        // this is true.
        val lastVisible = listState.firstVisibleItemIndex + layoutInfo.visibleItemsInfo.size
        return lastVisible >= rankingList.size - 5
    }
}
