package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * Loads one page of the listening ranking from offset [rank] into [rankingList] (replacing it when
 * [reset]) and the page's total, time, has-more flag and the user's own rank. False on a failed
 * request, whose message goes to [errorMsgState]; the states keep their values then.
 */
internal suspend fun loadRankingPage(
    pageSize: Int,
    rankingList: SnapshotStateList<RankItem>,
    errorMsgState: MutableState<String>,
    totalState: MutableIntState,
    generatedAtState: MutableState<String>,
    hasMoreState: MutableState<Boolean>,
    myRankingState: MutableState<MyRanking?>,
    rank: Int,
    reset: Boolean
): Boolean {
    val myCid = UserSession.ciyuanxiId
    val res = TogetherApi.getListenRanking(myCid, pageSize, rank)
    val data = res.optJSONObject("data")
    if (res.optInt("code", -1) != 0 || data == null) {
        errorMsgState.value = res.optString("msg").ifEmpty { "加载失败" }
        return false
    }
    val list = data.optJSONArray("list")
    val page = (0 until (list?.length() ?: 0)).map { i ->
        val o = list!!.getJSONObject(i)
        RankItem(
            rank = o.optInt("rank"),
            ciyuanxiId = o.optString("ciyuanxi_id"),
            nickname = o.optString("nickname"),
            avatarUrl = o.optString("avatar_url"),
            listenDuration = o.optInt("listen_duration"),
            uniqueSongsCount = o.optInt("unique_songs_count"),
            isMe = o.optString("ciyuanxi_id") == myCid
        )
    }
    if (reset) rankingList.clear()
    rankingList.addAll(page)
    errorMsgState.value = ""
    totalState.intValue = data.optInt("total")
    generatedAtState.value = data.optString("generated_at")
    hasMoreState.value = data.optBoolean("has_more")
    myRankingState.value = data.optJSONObject("my_ranking")?.takeIf { it.length() > 0 }?.let {
        MyRanking(
            rank = it.optInt("rank"),
            nickname = it.optString("nickname"),
            avatarUrl = it.optString("avatar_url"),
            listenDuration = it.optInt("listen_duration"),
            uniqueSongsCount = it.optInt("unique_songs_count"),
            onList = it.optBoolean("on_list")
        )
    }
    return true
}
