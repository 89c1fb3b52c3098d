/*
 * Shows a short toast asking the user to log in, then resets the saving flag.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast

fun showLoginRequired(context: Context, saving: androidx.compose.runtime.MutableState<Boolean>) {
    Toast.makeText(context, "请先登录", Toast.LENGTH_SHORT).show()
    saving.value = false
}
