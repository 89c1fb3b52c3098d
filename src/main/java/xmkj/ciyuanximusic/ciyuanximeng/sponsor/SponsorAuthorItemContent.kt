/*
 * Checks the typed sponsor amount and the login state when the sponsor button is pressed, then
 * starts the payment in a coroutine. All state lives in MutableState objects passed in by the
 * caller. The button shows amountText and isLoading, a rejected click writes only toast, and an
 * accepted click passes the payment states to SponsorAuthorPaymentTask.
 */
package xmkj.ciyuanximusic.ciyuanximeng.sponsor

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.util.SponsorApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * 赞助页的赞助按钮项
 *
 * 点击时校验金额（0.01 ~ 10 元）与登录状态，通过后在协程中发起赞助支付。
 */
class SponsorAuthorItemContent(
    private val scope: CoroutineScope,
    private val amountText: MutableState<String>,
    private val isLoading: MutableState<Boolean>,
    private val toast: MutableState<String?>,
    private val selectedPayType: MutableState<SponsorApi.PayType>,
    private val outTradeNo: MutableState<String?>,
    private val rewardQuota: MutableState<Int>,
    private val sponsoredAmount: MutableState<Double>,
    private val payUrl: MutableState<String?>,
) {

    @Composable
    operator fun invoke(item: LazyItemScope) {
        // ── 赞助按钮 ──────────────────────────────
        // 点击回调只在 scope 变化时重建
        val onClick: () -> Unit = remember(scope) {
            // Reads each state's value at click time, so the remembered lambda sees the current
            // input.
            onClick@{
                // Empty or unparsable text becomes 0.0 and fails the minimum check, e.g. "abc"
                // gives 0.0 and the "at least 0.01" toast.
                val amt = amountText.value.toDoubleOrNull() ?: 0.0
                // Checks run as minimum, maximum, then login, and the first failure sets the toast
                // and stops.
                if (amt < 0.01) {
                    toast.value = "金额至少 0.01 元喵 (｡>﹏<｡)"
                    return@onClick
                }
                // Exactly 10 passes; 10.5 is rejected.
                if (amt > 10) {
                    toast.value = "单笔赞助金额不能超过 10 元喵~"
                    return@onClick
                }
                if (!UserSession.isLoggedIn) {
                    toast.value = "请先登录后再来赞助作者~"
                    return@onClick
                }
                scope.launch {
                    // Uses the amount parsed at click, so later edits to the text do not change
                    // this payment.
                    SponsorAuthorPaymentTask(amt, isLoading, selectedPayType, toast, outTradeNo, rewardQuota, sponsoredAmount, payUrl)
                }
            }
        }
        SponsorButton(
            amountText = amountText.value,
            isLoading = isLoading.value,
            onClick = onClick
        )
    }
}
