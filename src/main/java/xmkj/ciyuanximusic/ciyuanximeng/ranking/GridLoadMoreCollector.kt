/*
 * Fetches one more ranking page each time the collected Boolean flow emits true and nothing blocks
 * it. The guard reads the shared loading, has-more and list states, then loadRankingPage does the
 * fetch with the current list size as rank and reset false. The isLoadingMore flag brackets the
 * call, and a false result clears hasMore, so later true emissions are ignored.
 */
package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.flow.FlowCollector

internal class GridLoadMoreCollector(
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
        // A false value, no further pages, a load already running or an empty list all skip the
        // fetch, so an empty list is left to the reset load.
        if (value &&
            hasMoreState.value &&
            !isLoadingMoreState.value &&
            !isLoadingState.value &&
            rankingList.isNotEmpty()
        ) {
            // Set before the suspending call so other readers of this shared flag see a page in
            // flight.
            isLoadingMoreState.value = true
            // The rank is the current item count, e.g. 20 after one page of 20, and reset is
            // false, unlike the initial and refresh loads which pass 0 and true.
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
                // A failed page turns hasMore off, so every later emission fails the guard above.
                hasMoreState.value = false
            }
        }
    }
}
