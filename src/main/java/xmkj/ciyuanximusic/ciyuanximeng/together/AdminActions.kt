/*
 * Wraps the two admin role changes as no-argument callables that a member row can hold and invoke
 * on tap. Each action hands its TogetherApi request to changeAdmin. That helper runs the request
 * in the given scope with loading raised, and shows either the success text or the server's msg.
 * It then reloads the room's users, so the list shows the new roles.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherApi

/** 添加管理员: makes [user] an admin of the room, then reloads the room's users. */
internal class AddAdminAction(
    private val scope: CoroutineScope,
    private val roomId: String,
    private val myCid: String,
    private val user: TogetherApi.RoomUser,
    private val toast: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val users: MutableState<List<TogetherApi.RoomUser>>
) : () -> Unit {
    override fun invoke() = changeAdmin(scope, roomId, toast, loading, users, "已设为管理员") {
        TogetherApi.assignAdmin(roomId, myCid, user.ciyuanxiId)
    }
}

/** 移除管理员: makes admin [user] a member again, then reloads the room's users. */
internal class RemoveAdminAction(
    private val scope: CoroutineScope,
    private val roomId: String,
    private val myCid: String,
    private val user: TogetherApi.RoomUser,
    private val toast: MutableState<String>,
    private val loading: MutableState<Boolean>,
    private val users: MutableState<List<TogetherApi.RoomUser>>
) : () -> Unit {
    override fun invoke() = changeAdmin(scope, roomId, toast, loading, users, "已移除管理员") {
        TogetherApi.removeAdmin(roomId, myCid, user.ciyuanxiId)
    }
}

/** Runs [request], toasts [done] or the server's msg, and reloads [users] either way. */
private fun changeAdmin(
    scope: CoroutineScope, roomId: String, toast: MutableState<String>, loading: MutableState<Boolean>,
    users: MutableState<List<TogetherApi.RoomUser>>, done: String, request: suspend () -> JSONObject
) {
    // loading stays true from before the request until the finally, so anything bound to it covers
    // both the change and the reload.
    scope.launch {
        loading.value = true
        try {
            val res = request()
            // Only code 0 counts as success. Any other code shows the server's msg, or 操作失败 when
            // the response has no msg; for example, {"code":1} toasts 操作失败.
            toast.value = if (res.optInt("code") == 0) done else res.optString("msg", "操作失败")
            // The reload runs after a rejected request too. An exception from either call skips
            // it, and the catch shows 网络异常 instead.
            users.value = TogetherApi.parseRoomUsers(TogetherApi.getRoomUsers(roomId))
        } catch (e: Exception) {
            toast.value = "网络异常"
        } finally {
            loading.value = false
        }
    }
}
