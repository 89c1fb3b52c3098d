package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

object ChatApi {

    /**
     * 更新好友备注
     * @param remark 新备注名
     * @param ownerCiyuanxiId 操作者的 ciyuanxi ID
     * @param targetCiyuanxiId 好友的 ciyuanxi ID
     */
    suspend fun updateRemark(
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
                servicename = "chat_update_remark",
                postBody = postBody
            )

            // optInt gives 0 when "code" is missing or not numeric, so such replies take the
            // failure branch.
            val code = response.optInt("code")
            if (code == 200) {
                val data = response.optJSONObject("data")
                // When "data" is absent, the remark that was sent is returned. When "data" exists
                // but has no "remark", optString yields an empty string instead.
                val updated = data?.optString("remark") ?: remark
                Result.success(updated)
            } else {
                // "保存失败" is used only when the reply carries no "msg".
                val msg = response.optString("msg", "保存失败")
                Result.failure(Exception(msg))
            }
        } catch (e: Exception) {
            // Errors from the request or JSON handling are logged and returned as a failure Result
            // rather than thrown.
            Log.e("ChatApi", "updateRemark error", e)
            Result.failure(e)
        }
    }


    //频道
    suspend fun updateChannelRemark(
        remark: String,
        ciyuanxiId: String
    ): Result<String> {
        return try {
            val jsonObject = JSONObject().apply {
                put("ciyuanxi_id", ciyuanxiId)
                put("remark", remark)
            }
            val postBody = jsonObject.toString()

            val response = AppApiService.postSigned(
                servicename = "chat_update_channel_remark",
                postBody = postBody
            )

            val code = response.optInt("code")
            if (code == 200) {
                val data = response.optJSONObject("data")
                // Same fallback as updateRemark.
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
