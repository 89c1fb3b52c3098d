/*
 * Asks the server to recall one message for the given user through a signed post, and returns a
 * Result instead of throwing.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

/** 撤回消息 */
suspend fun ChatApi.pushRecall(messageId: Long, ciyuanxiId: String): Result<Long> {
    return try {
        val json = JSONObject().apply {
            put("ciyuanxi_id", ciyuanxiId)
            put("message_id", messageId)
        }
        val resp = AppApiService.postSigned("chat_recall_message", json.toString())
        // Success returns the caller's own messageId, because the response data is not read.
        if (resp.optInt("code") == 200) Result.success(messageId)
        else Result.failure(Exception(resp.optString("msg", "撤回失败")))
    } catch (e: Exception) {
        Log.e("ChatApi", "recallMessage error", e)
        Result.failure(e)
    }
}
