/*
 * Consumes a pending return-room id, resetting navigation to the current tab's home with that
 * room's detail on top.
 */
package xmkj.ciyuanximusic.ciyuanximeng

fun pendingReturnRoomHandler(activity: MainActivity, navStack: androidx.compose.runtime.MutableState<List<ScreenTarget>>, selectedTab: androidx.compose.runtime.MutableState<Int>) {
    val rid = activity.pendingReturnRoomId
    if (!rid.isNullOrEmpty()) {
        val top = navStack.value.last()
        val inStack = navStack.value.any { it is ScreenTarget.TogetherRoomDetail && it.roomId == rid }
        // Skipped if that room is already stacked or any room detail is on top; the id is cleared
        // regardless.
        if (!inStack && top !is ScreenTarget.TogetherRoomDetail) {
            navStack.value = listOf(
                ScreenTarget.Home(selectedTab.value),
                ScreenTarget.TogetherRoomDetail(rid)
            )
        }
        activity.pendingReturnRoomId = null
    }
}
