/*
 * Wraps three signed sponsor-payment calls to the server: create an order, report a local payment
 * success, and query an order's state. Each one runs on the IO dispatcher and builds a small JSON
 * body. It sends the body through AppApiService.postSigned under an operation name and reads code,
 * msg and data from the reply. A reply counts as successful only when code is 200 and data is
 * present. Any thrown exception becomes a failed result rather than propagating. The outTradeNo
 * that createOrder returns is the key that reportSuccess and queryOrder take.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 赞助支付接口
 */
object SponsorApi {
    private const val TAG = "SponsorApi"

    /**
     * Only success and msg are required, so failure paths can build it with just those two values
     * and leave the rest at empty or zero defaults.
     */
    data class CreateOrderResult(
        val success: Boolean,
        val enabled: Boolean = true,
        val msg: String,
        val outTradeNo: String = "",
        val tradeNo: String = "",
        val payUrl: String = "",
        val amount: Double = 0.0,
        val rewardQuota: Int = 0
    )

    /**
     * success reports whether the call itself worked; status and rewardStatus carry the order's
     * own state and default to "pending".
     */
    data class QueryOrderResult(
        val success: Boolean,
        val msg: String,
        val status: String = "pending",
        val rewardStatus: String = "pending",
        val rewardQuota: Int = 0,
        val amount: Double = 0.0
    )

    /**
     * 支付方式
     */
    enum class PayType(val value: String, val label: String) {
        /**
         * value is the string sent as pay_type.
         */
        ALIPAY("alipay", "支付宝"),
        WXPAY("wxpay", "微信支付"),
        QQPAY("qqpay", "QQ钱包")
    }

    /**
     * 创建赞助订单
     */
    suspend fun createOrder(
        ciyuanxiId: String,
        nickname: String,
        avatarUrl: String,
        amount: Double,
        payType: PayType
    ): CreateOrderResult = withContext(Dispatchers.IO) {
        try {
            val params = JSONObject().apply {
                put("ciyuanxi_id", ciyuanxiId)
                put("nickname", nickname)
                put("avatar_url", avatarUrl)
                put("amount", amount)
                put("pay_type", payType.value)
            }
            val json = params.toString()
            // The cast sits inside the try, so a reply that is not a JSONObject ends in the catch
            // below.
            val response = AppApiService.postSigned("create_sponsor_order", json) as JSONObject

            val code = response.optInt("code")
            val msg = response.optString("msg", "创建订单失败")
            val data = response.optJSONObject("data")
            // Missing data or a missing enabled field both count as enabled.
            val enabled = data?.optBoolean("enabled", true) ?: true

            if (code == 200 && data != null) {
                val payUrl = data.optString("pay_url")
                // Code 200 alone is not enough. For example, enabled=false or an empty pay_url
                // still yields success=false, with the rest of the data filled in.
                CreateOrderResult(
                    success = enabled && payUrl.isNotEmpty(),
                    enabled = enabled,
                    msg = msg,
                    outTradeNo = data.optString("out_trade_no"),
                    tradeNo = data.optString("trade_no"),
                    payUrl = payUrl,
                    amount = data.optDouble("amount", amount),
                    rewardQuota = data.optInt("reward_quota")
                )
            } else {
                // enabled is kept on failure so a caller can tell a disabled switch apart from
                // other errors.
                CreateOrderResult(false, enabled = enabled, msg = msg)
            }
        } catch (e: Exception) {
            CreateOrderResult(false, msg = "网络异常：${e.message}")
        }
    }

    /**
     * 上报本地支付成功结果
     */
    suspend fun reportSuccess(outTradeNo: String): QueryOrderResult = withContext(Dispatchers.IO) {
        try {
            val params = JSONObject().apply {
                put("out_trade_no", outTradeNo)
                // The user id comes from UserSession at call time, not from a parameter.
                put("ciyuanxi_id", UserSession.ciyuanxiId)
            }
            val json = params.toString()
            val response = AppApiService.postSigned("report_sponsor_success", json) as JSONObject
            val code = response.optInt("code")
            val msg = response.optString("msg", "查询失败")
            val data = response.optJSONObject("data")
            // This can succeed while status is still "pending", because it only reflects whether
            // the server answered.
            if (code == 200 && data != null) {
                QueryOrderResult(
                    success = true,
                    msg = msg,
                    status = data.optString("status", "pending"),
                    rewardStatus = data.optString("reward_status", "pending"),
                    rewardQuota = data.optInt("reward_quota", 0),
                    amount = data.optDouble("amount", 0.0)
                )
            } else {
                QueryOrderResult(false, msg = msg)
            }
        } catch (e: Exception) {
            QueryOrderResult(false, msg = "网络异常：${e.message}")
        }
    }

    /**
     * 查询订单状态
     */
    suspend fun queryOrder(outTradeNo: String): QueryOrderResult = withContext(Dispatchers.IO) {
        try {
            val params = JSONObject().apply {
                put("out_trade_no", outTradeNo)
            }
            val json = params.toString()
            // Unlike reportSuccess, this call sends only the order number.
            val response = AppApiService.postSigned("query_sponsor_order", json) as JSONObject
            val code = response.optInt("code")
            val msg = response.optString("msg", "查询失败")
            val data = response.optJSONObject("data")
            if (code == 200 && data != null) {
                QueryOrderResult(
                    success = true,
                    msg = msg,
                    status = data.optString("status", "pending"),
                    rewardStatus = data.optString("reward_status", "pending"),
                    rewardQuota = data.optInt("reward_quota", 0),
                    amount = data.optDouble("amount", 0.0)
                )
            } else {
                QueryOrderResult(false, msg = msg)
            }
        } catch (e: Exception) {
            // If the exception has no message, the text ends in "null".
            QueryOrderResult(false, msg = "网络异常：${e.message}")
        }
    }
}
