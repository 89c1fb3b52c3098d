/*
 * Pulls a channel's messages, either the whole history or a page bounded by message ids. It
 * returns the channel header together with the messages parsed by ChatApi.parseMessage, and server
 * errors and exceptions become failures.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

suspend fun fetchMessages(
    ciyuanxiId: String,
    all: Boolean = false,
    sinceId: Long = 0,
    beforeId: Long = 0,
    limit: Int = 50
): Result<Pair<ChatApi.ChannelInfo, List<ChatApi.Message>>> = try {
    val body = JSONObject().apply {
        put("ciyuanxi_id", ciyuanxiId)
        // With all set, only all=1 is sent and sinceId, beforeId and limit are ignored. Otherwise
        // an id of 0 leaves that bound out, so beforeId=120 with the defaults sends before_id 120
        // and limit 50.
        if (all)            put("all", 1)
        else {
            if (sinceId > 0)  put("since_id",  sinceId)
            if (beforeId > 0) put("before_id", beforeId)
            put("limit", limit)
        }
    }.toString()
    val json = AppApiService.postSigned("chat_get_messages", body)
    if (json.optInt("code") == 200) {
        val d  = json.optJSONObject("data") ?: return Result.failure(Exception("数据为空"))
        val ch = d.optJSONObject("channel")
        // myRole is always "member" here. A missing channel object gives id 0 and empty text.
        val channel = ChatApi.ChannelInfo(
            id          = ch?.optLong("id")          ?: 0L,
            name        = ch?.optString("name")       ?: "",
            description = ch?.optString("description") ?: "",
            myRole      = "member"
        )
        val arr = d.optJSONArray("messages")
        val msgs = mutableListOf<ChatApi.Message>()
        arr?.let { for (i in 0 until it.length()) msgs += ChatApi.parseMessage(it.optJSONObject(i) ?: continue) }
        Result.success(Pair(channel, msgs))
    } else {
        Result.failure(Exception(json.optString("msg", "拉取失败")))
    }
} catch (e: Exception) {
    Log.e("ChatApi", "getMessages error", e)
    Result.failure(e)
}
