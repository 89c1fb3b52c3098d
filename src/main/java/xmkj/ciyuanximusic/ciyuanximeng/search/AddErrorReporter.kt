/*
 * Shows an add failure's exception message in a short toast and clears the adding flag so another
 * add can start.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

class AddErrorReporter(
    private val context: Context,
    private val e: Exception,
    private val adding: MutableState<Boolean>
) {
    fun report() {
        Toast.makeText(context, "添加异常：${e.message}", Toast.LENGTH_SHORT).show()
        adding.value = false
    }
}
