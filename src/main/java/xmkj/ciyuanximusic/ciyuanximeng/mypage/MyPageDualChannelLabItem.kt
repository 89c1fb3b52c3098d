/*
 * Builds a lazy-list item that shows the lab entry inside the column's AnimatedVisibility, driven
 * by two shared boolean states that are read on each recomposition.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class MyPageDualChannelLabItem(
    private val columnScope: ColumnScope,
    private val animOn: MutableState<Boolean>,
    private val animReady: MutableState<Boolean>,
    private val onDualChannelLabClick: () -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {

        // 一、双链实验室（独立功能入口）
        columnScope.AnimatedVisibility(
            visible = animReady.value,
            enter = slideInItemEnter(animOn.value, 220),
            exit = slideOutItemExit(animOn.value),
        ) { MyPageDualChannelLabContent(onDualChannelLabClick)(this) }

    }
}
