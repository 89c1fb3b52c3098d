/*
 * Requests a channel's member list and builds one ChatApi.Member from each object in the members
 * array. Non-200 codes and exceptions are wrapped as failures.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

// ============ 获取频道成员列表 ==============
suspend fun fetchMembers(ciyuanxiId: String): Result<List<ChatApi.Member>> = try {
    val body = JSONObject().apply { put("ciyuanxi_id", ciyuanxiId) }.toString()
    val json = AppApiService.postSigned("chat_get_members", body)
    // A reply without a code reads as 0 here, so it takes the failure branch.
    if (json.optInt("code") == 200) {
        val arr = json.optJSONObject("data")?.optJSONArray("members")
        val list = mutableListOf<ChatApi.Member>()
        arr?.let {
            for (i in 0 until it.length()) {
                // Entries that are not JSON objects are skipped, so the list can be shorter than
                // the array.
                val m = it.optJSONObject(i) ?: continue
                list += ChatApi.Member(
                    ciyuanxiId     = m.optString("ciyuanxi_id"),
                    username       = m.optString("username"),
                    avatarUrl      = m.optString("avatar_url"),
                    role           = m.optString("role", "member"),
                    email          = m.optString("email"),
                    listenDuration = m.optInt("listen_duration")
                )
            }
        }
        // A missing members array still succeeds, with an empty list.
        Result.success(list)
    } else {
        Result.failure(Exception(json.optString("msg", "获取失败")))
    }
} catch (e: Exception) {
    Log.e("ChatApi", "getMembers error", e)
    Result.failure(e)
}
