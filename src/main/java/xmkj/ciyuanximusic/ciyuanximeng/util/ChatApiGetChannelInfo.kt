/*
 * Requests one channel's details and maps the data object onto ChatApi.ChannelInfo, turning server
 * errors and exceptions into a failed Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

suspend fun fetchChannelInfo(ciyuanxiId: String): kotlin.Result<ChatApi.ChannelInfo> = try {
    val body = JSONObject().apply { put("ciyuanxi_id", ciyuanxiId) }.toString()
    val json = AppApiService.postSigned("chat_get_channel_info", body)
    if (json.optInt("code") == 200) {
        // This return leaves the whole function with a failure when a 200 reply has no data
        // object. Missing fields fall back to 0 or empty text, and the role falls back to
        // "member".
        val d = json.optJSONObject("data") ?: return kotlin.Result.failure(Exception("数据为空"))
        kotlin.Result.success(
            ChatApi.ChannelInfo(
                id          = d.optLong("id"),
                name        = d.optString("name"),
                description = d.optString("description"),
                myRole      = d.optString("my_role", "member")
            )
        )
    } else {
        kotlin.Result.failure(Exception(json.optString("msg", "获取失败")))
    }
} catch (e: Exception) {
    Log.e("ChatApi", "getChannelInfo error", e)
    kotlin.Result.failure(e)
}
