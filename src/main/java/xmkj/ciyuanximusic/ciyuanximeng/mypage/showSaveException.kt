/*
 * Shows a short toast carrying the exception's message, then sets the saving flag back to false.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast

fun showSaveException(context: Context, e: Exception, saving: androidx.compose.runtime.MutableState<Boolean>) {
    Toast.makeText(context, "修改异常：${e.message}", Toast.LENGTH_SHORT).show()
    saving.value = false
}
