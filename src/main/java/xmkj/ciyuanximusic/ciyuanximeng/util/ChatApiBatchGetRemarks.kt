/*
 * Sends the owner id and an array of target ids in one signed request and returns a map from
 * target id to remark text. A non-200 code or a thrown exception becomes a failed Result rather
 * than propagating.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

// ============ 批量获取自定义备注 ==============
suspend fun fetchRemarks(
    targetCiyuanxiIds: List<String>,
    ownerCiyuanxiId: String
): Result<Map<String, String>> = try {
    val arr = JSONArray().apply { targetCiyuanxiIds.forEach { put(it) } }
    val body = JSONObject().apply {
        put("owner_ciyuanxi_id", ownerCiyuanxiId)
        put("target_ciyuanxi_ids", arr)
    }.toString()
    val json = AppApiService.postSigned("chat_batch_get_remarks", body)
    if (json.optInt("code") == 200) {
        val remarksObj = json.optJSONObject("data")?.optJSONObject("remarks")
        val map = mutableMapOf<String, String>()
        // Only keys present in the server's object are copied, so targets without a remark are
        // absent from the map. A missing remarks object still succeeds, with an empty map.
        remarksObj?.keys()?.forEach { key -> map[key] = remarksObj.optString(key) }
        Result.success(map)
    } else {
        Result.failure(Exception(json.optString("msg", "获取失败")))
    }
} catch (e: Exception) {
    Log.e("ChatApi", "batchGetRemarks error", e)
    Result.failure(e)
}
