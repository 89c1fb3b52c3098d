package xmkj.ciyuanximusic.ciyuanximeng.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object ChatApi {
    private const val TAG = "ChatApi"

    data class Message(
        val id: Long, val ciyuanxiId: String, val username: String,
        val avatarUrl: String, val role: String, val email: String = "",
        val msgType: String, val content: String,
        val extra: SongCardExtra?, val isRecalled: Boolean = false,
        val recalledBy: String = "", val recalledByName: String = "",
        val replyTo: ReplyInfo? = null,
        val createdAt: String
    )

    data class ReplyInfo(
        val messageId: Long, val ciyuanxiId: String,
        val username: String, val msgType: String,
        val content: String, val songName: String = "",
        val singer: String = ""
    )

    data class SongCardExtra(
        val songName: String, val singer: String, val cover: String,
        val hash: String, val source: String, val originalId: String, val duration: Int
    )

    data class ChannelInfo(val id: Long, val name: String, val description: String, val myRole: String = "member")
    data class Member(val ciyuanxiId: String, val username: String, val avatarUrl: String, val role: String, val email: String = "", val listenDuration: Int)


    suspend fun getMessages(
        ciyuanxiId: String,
        sinceId: Long = 0,
        beforeId: Long = 0,
        limit: Int = 30,
        all: Boolean = false
    ): Result<Pair<ChannelInfo, List<Message>>> = withContext(Dispatchers.IO) {
        /**
         * The arguments are passed by position in a different order from this function's
         * parameters, with all second; keep this order when editing.
         */
        fetchMessages(ciyuanxiId, all, sinceId, beforeId, limit)
    }

    suspend fun sendText(channelId: String, text: String, replyTo: ReplyInfo? = null): Result<Message> = withContext(Dispatchers.IO) {
        postText(channelId, text, replyTo)
    }

    suspend fun sendSongCard(channelId: String, extra: SongCardExtra): Result<Message> = withContext(Dispatchers.IO) {
        postSongCard(extra, channelId)
    }

    suspend fun getChannelInfo(channelId: String): Result<ChannelInfo> = withContext(Dispatchers.IO) {
        fetchChannelInfo(channelId)
    }

    suspend fun updateChannelName(
        channelId: String,
        name: String
    ): Result<String> = withContext(Dispatchers.IO) {
        pushChannelName(name, channelId)
    }

    suspend fun getMembers(channelId: String): Result<List<Member>> = withContext(Dispatchers.IO) {
        fetchMembers(channelId)
    }

    suspend fun getRemark(ownerCiyuanxiId: String, targetCiyuanxiId: String): Result<String> = withContext(Dispatchers.IO) {
        fetchRemark(ownerCiyuanxiId, targetCiyuanxiId)
    }

    suspend fun batchGetRemarks(ownerCiyuanxiId: String, targetCiyuanxiIds: List<String>): Result<Map<String, String>> = withContext(Dispatchers.IO) {
        // The targets come first and the owner second here, the reverse of this function's
        // parameters.
        fetchRemarks(targetCiyuanxiIds, ownerCiyuanxiId)
    }

    suspend fun updateRemark(ownerCiyuanxiId: String, targetCiyuanxiId: String, remark: String): Result<String> = withContext(Dispatchers.IO) {
        pushRemark(remark, ownerCiyuanxiId, targetCiyuanxiId)
    }

    suspend fun getChannelRemark(channelId: String): Result<String> = withContext(Dispatchers.IO) {
        fetchChannelRemark(channelId)
    }

    suspend fun updateChannelRemark(channelId: String, remark: String): Result<String> = withContext(Dispatchers.IO) {
        pushChannelRemark(remark, channelId)
    }

    suspend fun recallMessage(channelId: String, messageId: Long): Result<Long> = withContext(Dispatchers.IO) {
        pushRecall(messageId, channelId)
    }

    // Builds a Message from a server JSON object; "extra" and "reply_to" are only read when they are objects.
    fun parseMessage(m: JSONObject): Message {
        val extraObj = m.opt("extra")
        // A missing "extra", a JSON null or a string gives no song card, so the message carries
        // extra = null.
        val extra: SongCardExtra? = if (extraObj is JSONObject) {
            // These keys are camelCase, unlike the snake_case keys of the message and reply
            // objects. Missing fields become "" and a missing duration becomes 0.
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
        val replyTo: ReplyInfo? = if (replyObj is JSONObject) {
            // A reply without message_id gets 0, and its type falls back to "text", as the
            // message's own type does.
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

        // Missing keys never throw here: ids become 0, strings become "", role becomes "member"
        // and msgType becomes "text".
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
}
