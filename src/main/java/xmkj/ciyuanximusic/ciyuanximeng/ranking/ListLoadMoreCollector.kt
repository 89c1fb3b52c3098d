/*
 * Runs the same page-fetch logic as the grid collector, only for a list screen. On each true
 * emission it checks the shared has-more, loading and list states, marks isLoadingMore, and calls
 * loadRankingPage with rank equal to the loaded item count and reset false. The flag is cleared
 * when the call returns, and an unsuccessful result switches hasMore off.
 */
package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

internal class ListLoadMoreCollector(
    private val rankingList: SnapshotStateList<RankItem>,
    private val hasMoreState: MutableState<Boolean>,
    private val isLoadingMoreState: MutableState<Boolean>,
    private val isLoadingState: MutableState<Boolean>,
    private val pageSize: Int,
    private val errorMsgState: MutableState<String>,
    private val totalState: MutableIntState,
    private val generatedAtState: MutableState<String>,
    private val myRankingState: MutableState<MyRanking?>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // The fetch is skipped unless the value is true, more pages remain, neither the first load
        // nor a previous page is running, and the list already has items.
        if (value &&
            hasMoreState.value &&
            !isLoadingMoreState.value &&
            !isLoadingState.value &&
            rankingList.isNotEmpty()
        ) {
            // Raised before the suspending fetch so the guard and any UI reading it treat a page
            // as in flight.
            isLoadingMoreState.value = true
            // With 40 items shown, rank is 40. Reset false leaves the existing entries in place,
            // unlike the rank 0, reset true loads.
            val success = loadRankingPage(
                pageSize = pageSize,
                rankingList = rankingList,
                errorMsgState = errorMsgState,
                totalState = totalState,
                generatedAtState = generatedAtState,
                hasMoreState = hasMoreState,
                myRankingState = myRankingState,
                rank = rankingList.size,
                reset = false
            )
            isLoadingMoreState.value = false
            if (!success) {
                // After one failed page, no further page is requested through this collector,
                // because the guard checks hasMore first.
                hasMoreState.value = false
            }
        }
    }
}
