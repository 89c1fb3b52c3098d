/*
 * Renders one row of a lazy list of room users as a Compose item callback. It looks up the user at
 * the given index, checks the current admin count against the limit, and hands UserRow a
 * remembered AddAdminAction as the row's action.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

internal class AddAdminItem(
    private val items: List<TogetherApi.RoomUser>,
    private val admins: List<TogetherApi.RoomUser>,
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
        val adminCount = admins.size
        // A room holds at most five admins.
        val canAdd = adminCount < 5
        // The action is rebuilt only when scope, room, caller id or user changes. Toast, loading
        // and users are not keys, so new state objects passed in later go unused until a key
        // changes.
        val action = remember(scope, roomId, myCid, user) {
            AddAdminAction(scope, roomId, myCid, user, toast, loading, users)
        }
        // With four admins the row is enabled in DreamPurple; with five or more it is disabled and
        // drawn in DreamTextLight.
        UserRow(
            user = user,
            actionText = if (canAdd) "添加" else "已达上限",
            actionColor = if (canAdd) DreamPurple else DreamTextLight,
            enabled = canAdd,
            onAction = action
        )
    }
}
