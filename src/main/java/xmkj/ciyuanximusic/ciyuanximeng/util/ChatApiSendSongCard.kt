/*
 * Shares a song as a chat message: the SongCardExtra fields go into a nested extra object, sent as
 * a song_card message, and the server's data is parsed into a Message.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

/** 分享歌曲卡片 */
suspend fun ChatApi.postSongCard(
    extra: ChatApi.SongCardExtra,
    ciyuanxiId: String
): Result<ChatApi.Message> {
    return try {
        val extraJson = JSONObject().apply {
            put("songName", extra.songName)
            put("singer", extra.singer)
            put("cover", extra.cover)
            put("hash", extra.hash)
            put("source", extra.source)
            put("originalId", extra.originalId)
            put("duration", extra.duration)
        }
        val json = JSONObject().apply {
            put("ciyuanxi_id", ciyuanxiId)
            put("msg_type", "song_card")
            // The content reads like "Name - Singer", built from the card's fields.
            put("content", "${extra.songName} - ${extra.singer}")
            put("extra", extraJson)
        }
        val resp = AppApiService.postSigned("chat_send_message", json.toString())
        // A 200 response without a data object returns a failure early, and errors from
        // parseMessage fall to the catch.
        if (resp.optInt("code") == 200) Result.success(parseMessage(resp.optJSONObject("data") ?: return Result.failure(Exception("发送失败"))))
        else Result.failure(Exception(resp.optString("msg", "发送失败")))
    } catch (e: Exception) {
        Log.e("ChatApi", "sendSongCard error", e)
        Result.failure(e)
    }
}
