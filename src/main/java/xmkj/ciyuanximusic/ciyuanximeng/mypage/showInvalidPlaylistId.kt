/*
 * Shows a short toast about an invalid playlist ID, then resets the saving flag to false.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import android.widget.Toast

fun showInvalidPlaylistId(context: Context, saving: androidx.compose.runtime.MutableState<Boolean>) {
    Toast.makeText(context, "歌单ID无效", Toast.LENGTH_SHORT).show()
    saving.value = false
}
