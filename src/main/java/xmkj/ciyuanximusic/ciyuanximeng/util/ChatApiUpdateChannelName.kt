/*
 * Renames a chat channel for a user through a signed post, and returns the resulting name in a
 * Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

/** 修改频道名称 */
suspend fun ChatApi.pushChannelName(name: String, ciyuanxiId: String): Result<String> {
    return try {
        val json = JSONObject().apply {
            put("ciyuanxi_id", ciyuanxiId)
            put("name", name)
        }
        val resp = AppApiService.postSigned("chat_update_channel_name", json.toString())
        // A missing data object falls back to the requested name, but data without a name field
        // gives an empty string.
        if (resp.optInt("code") == 200) Result.success(resp.optJSONObject("data")?.optString("name") ?: name)
        else Result.failure(Exception(resp.optString("msg", "修改失败")))
    } catch (e: Exception) {
        Log.e("ChatApi", "updateChannelName error", e)
        Result.failure(e)
    }
}
