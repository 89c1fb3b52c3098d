/*
 * Wraps StatsCard in an AnimatedVisibility on the passed column scope, shown while animReady is
 * true; login state, compositeKey and the quota click go to the card unchanged.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LazyItemScope.StatsItem(
    columnScope: ColumnScope,
    animOn: MutableState<Boolean>,
    animReady: MutableState<Boolean>,
    isLoggedIn: Boolean,
    compositeKey: Int,
    onMasterQuotaUsageClick: () -> Unit
) {
    // Passes 120 to slideInItemEnter, between the 60 of the header item and the 180 of the
    // services item.
    columnScope.AnimatedVisibility(
        visible = animReady.value,
        enter = slideInItemEnter(animOn.value, 120),
        exit = slideOutItemExit(animOn.value)
    ) {
        StatsCard(
            isLoggedIn = isLoggedIn,
            compositeKey = compositeKey,
            onMasterQuotaUsageClick = onMasterQuotaUsageClick
        )
    }
}
