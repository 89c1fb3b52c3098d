/*
 * Consumes the activity's pending open-chat flag by switching to tab 1 and resetting navigation to
 * that tab's home.
 */
package xmkj.ciyuanximusic.ciyuanximeng

fun pendingOpenChatHandler(activity: MainActivity, selectedTab: androidx.compose.runtime.MutableState<Int>, navStack: androidx.compose.runtime.MutableState<List<ScreenTarget>>) {
    if (activity.pendingOpenChat) {
        selectedTab.value = 1
        navStack.value = listOf(ScreenTarget.Home(1))
        activity.pendingOpenChat = false
    }
}
