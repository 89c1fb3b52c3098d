/*
 * Lets the signed-in user sponsor the author: an amount field, one chip per pay type, the sponsor
 * button area, and the order details once an order exists. The button area comes from
 * SponsorAuthorItemContent, which receives the screen's state holders; SponsorAuthorPaymentTask
 * calls SponsorApi.createOrder and writes the result into those same holders. Two LaunchedEffects
 * react to those writes: a message shows as a Toast and is then cleared, and a pay URL opens in
 * whatever app handles it. Setting outTradeNo adds a last list item with the order number and the
 * reward.
 */
package xmkj.ciyuanximusic.ciyuanximeng.sponsor

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.util.SponsorApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/**
 * These colors are private to this screen.
 */
private val SponsorPink = Color(0xFFFF8FA3)
private val SponsorPurple = Color(0xFFB58FFF)
private val SponsorText = Color(0xFF3A3A4A)
private val SponsorTextLight = Color(0xFF8A8A9A)

@Composable
fun SponsorAuthorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val amountText = remember { mutableStateOf("") }
    val isLoading = remember { mutableStateOf(false) }
    val toast = remember { mutableStateOf<String?>(null) }
    // ALIPAY stays selected until the user taps another chip.
    val selectedPayType = remember { mutableStateOf(SponsorApi.PayType.ALIPAY) }
    // Stays null until an order succeeds; the order item at the end of the list appears only after
    // that.
    val outTradeNo = remember { mutableStateOf<String?>(null) }
    val rewardQuota = remember { mutableIntStateOf(0) }
    val sponsoredAmount = remember { mutableDoubleStateOf(0.0) }
    val payUrl = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(toast.value) {
        // Clearing the message after showing it lets the same text trigger the effect again,
        // because setting the key to an unchanged value would not restart the effect.
        toast.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show(); toast.value = null }
    }
    // The order is paid on the pay page the server hands back
    LaunchedEffect(payUrl.value) {
        // Runs whenever payUrl changes; FLAG_ACTIVITY_NEW_TASK lets the view intent start from any
        // Context, not only an activity.
        payUrl.value?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color.White).statusBarsPadding(),
        contentPadding = PaddingValues(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A 36 dp touch target with 6 dp of padding leaves 24 dp for the icon.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", tint = SponsorText, modifier = Modifier.size(36.dp).clickable { onBack() }.padding(6.dp))
                Text("赞助作者", color = SponsorText, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
        item {
            OutlinedTextField(
                value = amountText.value,
                onValueChange = { amountText.value = it },
                label = { Text("赞助金额（元）") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // One chip per PayType entry, in declaration order; the selected chip is filled
                // purple with white text.
                SponsorApi.PayType.entries.forEach { type ->
                    val selected = selectedPayType.value == type
                    Text(
                        type.label, color = if (selected) Color.White else SponsorTextLight, fontSize = 13.sp,
                        modifier = Modifier.clip(RoundedCornerShape(16.dp))
                            .background(if (selected) SponsorPurple else SponsorTextLight.copy(alpha = 0.12f))
                            .clickable { selectedPayType.value = type }.padding(horizontal = 14.dp, vertical = 8.dp)
                    )
                }
            }
        }
        item {
            // SponsorAuthorItemContent is called with the screen's state holders, and the value it
            // returns is then invoked with this item scope.
            SponsorAuthorItemContent(scope, amountText, isLoading, toast, selectedPayType, outTradeNo, rewardQuota, sponsoredAmount, payUrl)(this)
        }
        // This item exists only after a successful order has set outTradeNo.
        outTradeNo.value?.let { no ->
            item {
                Column {
                    Text("订单号：$no", color = SponsorText, fontSize = 13.sp)
                    // The amount is a Double and prints with its decimal point: an order of 6 yuan
                    // shows as "赞助 6.0 元".
                    Text("赞助 ${sponsoredAmount.value} 元，奖励 ${rewardQuota.value} 张母带下载券", color = SponsorTextLight, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
internal fun SponsorButton(amountText: String, isLoading: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(24.dp))
            .background(Brush.horizontalGradient(listOf(SponsorPink, SponsorPurple)))
            .clickable(enabled = !isLoading, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (isLoading) CircularProgressIndicator(modifier = Modifier.size(22.dp), color = Color.White, strokeWidth = 2.dp)
        else Text(if (amountText.isBlank()) "赞助" else "赞助 $amountText 元", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Creates the sponsor order for the signed-in user; paying it happens on the pay page. */
internal suspend fun SponsorAuthorPaymentTask(
    amt: Double,
    isLoading: MutableState<Boolean>,
    selectedPayType: MutableState<SponsorApi.PayType>,
    toast: MutableState<String?>,
    outTradeNo: MutableState<String?>,
    rewardQuota: MutableState<Int>,
    sponsoredAmount: MutableState<Double>,
    payUrl: MutableState<String?>
) {
    isLoading.value = true
    val order = SponsorApi.createOrder(UserSession.ciyuanxiId, UserSession.username, UserSession.avatarUrl, amt, selectedPayType.value)
    isLoading.value = false
    // On failure the server's message is shown, and the details of any earlier order stay as they
    // were.
    if (!order.success) {
        toast.value = order.msg
        return
    }
    outTradeNo.value = order.outTradeNo
    rewardQuota.value = order.rewardQuota
    sponsoredAmount.value = order.amount
    // payUrl is written last; its change triggers the effect that opens the pay page, after the
    // order details are already set.
    payUrl.value = order.payUrl
}
