/*
 * Sends a text chat message, which can quote an earlier message, through the signed
 * chat_send_message endpoint, and parses the server's data into a Message; errors become a failed
 * Result.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

/** 发送文字消息 */
suspend fun ChatApi.postText(
    ciyuanxiId: String,
    content: String,
    replyTo: ChatApi.ReplyInfo? = null
): Result<ChatApi.Message> {
    return try {
        val json = JSONObject().apply {
            put("ciyuanxi_id", ciyuanxiId)
            put("msg_type", "text")
            put("content", content)
            // The reply_to object is sent only when replyTo is non-null, and it copies the quoted
            // message's id, sender, type, content and song fields.
            if (replyTo != null) {
                val replyJson = JSONObject().apply {
                    put("message_id", replyTo.messageId)
                    put("ciyuanxi_id", replyTo.ciyuanxiId)
                    put("username", replyTo.username)
                    put("msg_type", replyTo.msgType)
                    put("content", replyTo.content)
                    put("song_name", replyTo.songName)
                    put("singer", replyTo.singer)
                }
                put("reply_to", replyJson)
            }
        }
        val resp = AppApiService.postSigned("chat_send_message", json.toString())
        // As with song cards, a 200 response without data returns a failure early instead of
        // calling parseMessage.
        if (resp.optInt("code") == 200) Result.success(parseMessage(resp.optJSONObject("data") ?: return Result.failure(Exception("发送失败"))))
        else Result.failure(Exception(resp.optString("msg", "发送失败")))
    } catch (e: Exception) {
        Log.e("ChatApi", "sendText error", e)
        Result.failure(e)
    }
}
