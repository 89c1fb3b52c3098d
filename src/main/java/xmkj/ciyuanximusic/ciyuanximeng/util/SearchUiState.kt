/*
 * Holds one Compose-observed flag for multi-select action visibility; readers recompose when
 * updateMultiSelectActionVisible changes it.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// 多选操作按钮是否可见
object SearchUiState {
    var isMultiSelectActionVisible by mutableStateOf(false)
        private set

    fun updateMultiSelectActionVisible(visible: Boolean) {
        isMultiSelectActionVisible = visible
    }
}
