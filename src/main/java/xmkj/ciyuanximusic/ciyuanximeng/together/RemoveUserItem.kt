/*
 * Renders one row of a lazy user list as a Compose item callback, giving UserRow a remembered
 * RemoveAdminAction for the user at that index. It checks no admin limit, so its button is always
 * enabled.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

internal class RemoveUserItem(
    private val items: List<TogetherApi.RoomUser>,
    private val scope: CoroutineScope,
    private val roomId: String,
    private val myCid: String,
    private val toast: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val users: MutableState<List<TogetherApi.RoomUser>>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val user = items[index]
        // Keyed on scope, room, caller id and user only, so one action instance survives
        // recompositions while those stay equal. Toast, loading and users are taken from the build
        // that created it.
        val action = remember(scope, roomId, myCid, user) {
            RemoveAdminAction(scope, roomId, myCid, user, toast, loading, users)
        }
        UserRow(
            user = user,
            actionText = "移除",
            actionColor = DreamTextLight,
            enabled = true,
            onAction = action
        )
    }
}
