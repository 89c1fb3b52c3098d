/*
 * Fetches the remark one user has set for another through a signed post, and returns it in a
 * Result instead of throwing.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONObject

/** 获取备注名称 */
suspend fun ChatApi.fetchRemark(ownerCiyuanxiId: String, targetCiyuanxiId: String): Result<String> {
    return try {
        val json = JSONObject().apply {
            put("owner_ciyuanxi_id", ownerCiyuanxiId)
            put("target_ciyuanxi_id", targetCiyuanxiId)
        }
        val resp = AppApiService.postSigned("chat_get_remark", json.toString())
        // A 200 response with no data object still succeeds, with an empty string.
        if (resp.optInt("code") == 200) Result.success(resp.optJSONObject("data")?.optString("remark") ?: "")
        else Result.failure(Exception(resp.optString("msg", "获取失败")))
    } catch (e: Exception) {
        Log.e("ChatApi", "getRemark error", e)
        Result.failure(e)
    }
}
