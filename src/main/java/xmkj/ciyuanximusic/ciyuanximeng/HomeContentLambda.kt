/*
 * Turns a set of shared Compose state holders into the arguments RenderScreen needs to draw one
 * screen target. Each call reads the current tab, keyword, session version and admin flag as plain
 * values. It also hands over callbacks that write back into the navigation stack, the keyword, the
 * session version and the suspended room state. Navigation itself goes through MainActivity's
 * companion helpers.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import xmkj.ciyuanximusic.ciyuanximeng.MainActivity.Companion.navigateBack
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity.Companion.navigateTo
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity.Companion.refreshUserSession
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class HomeContentLambda(
    private val isAdminOrSuper: Boolean,
    private val selectedTab: MutableState<Int>,
    private val initialKeyword: MutableState<String>,
    private val userSessionVersion: MutableState<Int>,
    private val navStack: MutableState<List<ScreenTarget>>,
    private val suspendedRoom: MutableState<SuspendedRoom?>
) {
    @Composable
    operator fun invoke(
        `$this$AnimatedContent`: AnimatedContentScope,
        target: ScreenTarget
    ) {
        // Reading each value during composition ties this call to those states, so a change to any
        // of them recomposes it with fresh arguments.
        val i = selectedTab.value
        val s = initialKeyword.value
        val i1 = userSessionVersion.value
        val z = isAdminOrSuper
        // 回调只创建一次，并在组合中记住
        val function: (ScreenTarget) -> Unit = remember {
            { it: ScreenTarget ->
                navigateTo(navStack, it)
            }
        }
        val function1: () -> Unit = remember {
            {
                navigateBack(navStack)
            }
        }
        val function2: () -> Unit = remember {
            {
                refreshUserSession(userSessionVersion)
            }
        }
        // Opening a room detail uses the same stack push as function, with the room id wrapped in
        // ScreenTarget.TogetherRoomDetail.
        val function3: (String) -> Unit = remember {
            { rid: String ->
                navigateTo(navStack, ScreenTarget.TogetherRoomDetail(rid))
            }
        }
        val function4: (String) -> Unit = remember {
            { it: String ->
                initialKeyword.value = it
            }
        }
        // Storing a SuspendedRoom replaces any earlier one, because this state holds a single room
        // or null.
        val function5: (String, String, String) -> Unit = remember {
            { rid: String, coverUrl: String, title: String ->
                suspendedRoom.value = SuspendedRoom(rid, coverUrl, title)
            }
        }
        RenderScreen(
            target, i, s, i1, z,
            function, function1, function2, function3, function4, function5
        )
    }
}
