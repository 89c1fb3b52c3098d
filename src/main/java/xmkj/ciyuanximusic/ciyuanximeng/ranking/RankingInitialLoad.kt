/*
 * Performs the first ranking fetch. It raises isLoading, runs loadRankingPage from rank 0 with
 * reset true, and lowers the flag once the call returns, so it must finish before the load-more
 * collectors, which require isLoading false, can fetch.
 */
package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

internal class RankingInitialLoad(
    private val isLoadingState: MutableState<Boolean>,
    private val pageSize: Int,
    private val rankingList: SnapshotStateList<RankItem>,
    private val errorMsgState: MutableState<String>,
    private val totalState: MutableIntState,
    private val generatedAtState: MutableState<String>,
    private val hasMoreState: MutableState<Boolean>,
    private val myRankingState: MutableState<MyRanking?>
) {
    suspend operator fun invoke() {
        isLoadingState.value = true
        // The success result is discarded here, so a failed first load leaves hasMore as
        // loadRankingPage set it.
        loadRankingPage(
            pageSize = pageSize,
            rankingList = rankingList,
            errorMsgState = errorMsgState,
            totalState = totalState,
            generatedAtState = generatedAtState,
            hasMoreState = hasMoreState,
            myRankingState = myRankingState,
            rank = 0,
            reset = true
        )
        // Cleared only after the suspending fetch returns.
        isLoadingState.value = false
    }
}
