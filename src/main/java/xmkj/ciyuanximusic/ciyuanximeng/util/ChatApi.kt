/*
 * Wraps the chat server's operations (messages, channel info and names, members, friend and
 * channel remarks, recall) as suspend functions that hand back a Result instead of throwing. The
 * nested data classes hold what the server returns. parseMessage turns one JSON message object
 * into a Message and fills defaults for absent fields. The write helpers shown build a JSON body,
 * post it through AppApiService.postSigned under an action name, count only code 200 as success,
 * and turn any exception into Result.failure. The object keeps no mutable state, so its calls need
 * no particular order.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ChatApi {
    private const val TAG = "ChatApi"

    /**
     * extra and replyTo are null when the server sends no object for them, and createdAt keeps the
     * server's raw string.
     */
    data class Message(
        val id: Long, val ciyuanxiId: String, val username: String,
        val avatarUrl: String, val role: String, val email: String = "",
        val msgType: String, val content: String,
        val extra: SongCardExtra?, val isRecalled: Boolean = false,
        val recalledBy: String = "", val recalledByName: String = "",
        val replyTo: ReplyInfo? = null,
        val createdAt: String
    )

    /**
     * A snapshot of the quoted message; songName and singer stay empty unless the quoted message
     * carries them.
     */
    data class ReplyInfo(
        val messageId: Long, val ciyuanxiId: String,
        val username: String, val msgType: String,
        val content: String, val songName: String = "",
        val singer: String = ""
    )

    /**
     * duration is read with optInt, so a missing or non-numeric value becomes 0.
     */
    data class SongCardExtra(
        val songName: String, val singer: String, val cover: String,
        val hash: String, val source: String, val originalId: String, val duration: Int
    )

    data class ChannelInfo(val id: Long, val name: String, val description: String, val myRole: String = "member")
    data class Member(val ciyuanxiId: String, val username: String, val avatarUrl: String, val role: String, val email: String = "", val listenDuration: Int)


    /**
     * Each public call below wraps its helper in withContext(Dispatchers.IO), so callers can
     * suspend from the main thread while the blocking work runs on the IO pool.
     */
    suspend fun getMessages(
        ciyuanxiId: String,
        sinceId: Long = 0,
        beforeId: Long = 0,
        limit: Int = 30,
        all: Boolean = false
    ): Result<Pair<ChannelInfo, List<Message>>> = withContext(Dispatchers.IO) {
        /**
         * fetchMessages takes all second, ahead of sinceId, beforeId and limit, so this argument
         * order differs from the function's own signature.
         */
        fetchMessages(ciyuanxiId, all, sinceId, beforeId, limit)
    }

    suspend fun sendText(channelId: String, text: String, replyTo: ReplyInfo? = null): Result<Message> = withContext(Dispatchers.IO) {
        postText(channelId, text, replyTo)
    }

    suspend fun sendSongCard(channelId: String, extra: SongCardExtra): Result<Message> = withContext(Dispatchers.IO) {
        // The helper takes extra before channelId.
        postSongCard(extra, channelId)
    }

    suspend fun getChannelInfo(channelId: String): Result<ChannelInfo> = withContext(Dispatchers.IO) {
        fetchChannelInfo(channelId)
    }

    suspend fun updateChannelName(
        channelId: String,
        name: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // The helper takes name before channelId.
        pushChannelName(name, channelId)
    }

    suspend fun getMembers(channelId: String): Result<List<Member>> = withContext(Dispatchers.IO) {
        fetchMembers(channelId)
    }

    suspend fun getRemark(ownerCiyuanxiId: String, targetCiyuanxiId: String): Result<String> = withContext(Dispatchers.IO) {
        fetchRemark(ownerCiyuanxiId, targetCiyuanxiId)
    }

    suspend fun batchGetRemarks(ownerCiyuanxiId: String, targetCiyuanxiIds: List<String>): Result<Map<String, String>> = withContext(Dispatchers.IO) {
        // The helper takes the target list first and the owner second.
        fetchRemarks(targetCiyuanxiIds, ownerCiyuanxiId)
    }

    suspend fun updateRemark(ownerCiyuanxiId: String, targetCiyuanxiId: String, remark: String): Result<String> = withContext(Dispatchers.IO) {
        // pushRemark takes remark first, then owner, then target; keep this order in step when
        // editing either side.
        pushRemark(remark, ownerCiyuanxiId, targetCiyuanxiId)
    }

    suspend fun getChannelRemark(channelId: String): Result<String> = withContext(Dispatchers.IO) {
        fetchChannelRemark(channelId)
    }

    suspend fun updateChannelRemark(channelId: String, remark: String): Result<String> = withContext(Dispatchers.IO) {
        // channelId is passed as pushChannelRemark's ciyuanxiId, so it reaches the server under
        // the "ciyuanxi_id" key.
        pushChannelRemark(remark, channelId)
    }

    suspend fun recallMessage(channelId: String, messageId: Long): Result<Long> = withContext(Dispatchers.IO) {
        // The helper takes messageId before channelId.
        pushRecall(messageId, channelId)
    }

    // Builds a Message from a server JSON object; "extra" and "reply_to" are only read when they are objects.
    fun parseMessage(m: JSONObject): Message {
        val extraObj = m.opt("extra")
        // Only a nested JSON object counts here; a string or JSON null under "extra" leaves extra
        // null.
        val extra: SongCardExtra? = if (extraObj is JSONObject) {
            SongCardExtra(
                extraObj.optString("songName"),
                extraObj.optString("singer"),
                extraObj.optString("cover"),
                extraObj.optString("hash"),
                extraObj.optString("source"),
                extraObj.optString("originalId"),
                extraObj.optInt("duration")
            )
        } else null

        val replyObj = m.opt("reply_to")
        // The same rule applies to "reply_to": anything other than an object gives a null replyTo.
        val replyTo: ReplyInfo? = if (replyObj is JSONObject) {
            ReplyInfo(
                replyObj.optLong("message_id"),
                replyObj.optString("ciyuanxi_id"),
                replyObj.optString("username"),
                replyObj.optString("msg_type", "text"),
                replyObj.optString("content"),
                replyObj.optString("song_name", ""),
                replyObj.optString("singer", "")
            )
        } else null

        return Message(
            id = m.optLong("id"),
            ciyuanxiId = m.optString("ciyuanxi_id"),
            username = m.optString("username"),
            avatarUrl = m.optString("avatar_url"),
            role = m.optString("role", "member"),
            email = m.optString("email", ""),
            msgType = m.optString("msg_type", "text"),
            content = m.optString("content"),
            extra = extra,
            isRecalled = m.optInt("is_recalled", 0) == 1,
            recalledBy = m.optString("recalled_by", ""),
            recalledByName = m.optString("recalled_by_name", ""),
            replyTo = replyTo,
            createdAt = m.optString("created_at")
        )
    }


    /**
     * 更新好友备注
     * @param remark 新备注名
     * @param ownerCiyuanxiId 操作者的 ciyuanxi ID
     * @param targetCiyuanxiId 好友的 ciyuanxi ID
     */
    private suspend fun pushRemark(
        remark: String,
        ownerCiyuanxiId: String,
        targetCiyuanxiId: String
    ): Result<String> {
        return try {
            // 1. 创建 JSONObject 并放入数据（自动转义）
            val jsonObject = JSONObject().apply {
                put("owner_ciyuanxi_id", ownerCiyuanxiId)
                put("target_ciyuanxi_id", targetCiyuanxiId)
                put("remark", remark)  // 自动转义特殊字符
            }

            // 2. 转换为 JSON 字符串
            val postBody = jsonObject.toString()

            val response = AppApiService.postSigned(
                action = "chat_update_remark",
                bodyJson = postBody
            )

            // A response with no code reads as 0 and so falls to the failure branch.
            val code = response.optInt("code")
            if (code == 200) {
                val data = response.optJSONObject("data")
                // optString returns "" rather than null for a missing key, so the sent remark is
                // the fallback only when data itself is absent; a data object without "remark"
                // yields "".
                val updated = data?.optString("remark") ?: remark
                Result.success(updated)
            } else {
                // Any code other than 200 becomes a failure that carries the server's msg, or the
                // default text when msg is absent.
                val msg = response.optString("msg", "保存失败")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Exceptions from building the body or from postSigned are logged and returned as
            // failures, so callers only ever see a Result.
            Log.e("ChatApi", "updateRemark error", e)
            Result.failure(e)
        }
    }


    //频道
    private suspend fun pushChannelRemark(
        remark: String,
        ciyuanxiId: String
    ): Result<String> {
        return try {
            // Unlike pushRemark, the body carries just two fields: the id passed in and the
            // remark.
            val jsonObject = JSONObject().apply {
                put("ciyuanxi_id", ciyuanxiId)
                put("remark", remark)
            }
            val postBody = jsonObject.toString()

            val response = AppApiService.postSigned(
                action = "chat_update_channel_remark",
                bodyJson = postBody
            )

            val code = response.optInt("code")
            if (code == 200) {
                val data = response.optJSONObject("data")
                // This uses the same fallback rule as pushRemark: the sent remark is returned only
                // when the response has no data object.
                val updated = data?.optString("remark") ?: remark
                Result.success(updated)
            } else {
                val msg = response.optString("msg", "保存失败")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            Log.e("ChatApi", "updateChannelRemark error", e)
            Result.failure(e)
        }
    }
}
