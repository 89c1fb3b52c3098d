/*
 * Fetches one channel's remark text. A 200 reply with no data or no remark yields an empty string,
 * while other codes and exceptions yield a failure.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

// ============ 获取频道备注 ==============
suspend fun fetchChannelRemark(ciyuanxiId: String): Result<String> = try {
    val body = JSONObject().apply { put("ciyuanxi_id", ciyuanxiId) }.toString()
    val json = AppApiService.postSigned("chat_get_channel_remark", body)
    if (json.optInt("code") == 200) {
        Result.success(json.optJSONObject("data")?.optString("remark") ?: "")
    } else {
        Result.failure(Exception(json.optString("msg", "获取失败")))
    }
} catch (e: Exception) {
    Log.e("ChatApi", "getChannelRemark error", e)
    Result.failure(e)
}
