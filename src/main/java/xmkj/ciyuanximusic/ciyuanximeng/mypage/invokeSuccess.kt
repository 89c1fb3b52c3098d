/*
 * Passes the name, description and cover to the callback in that order.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

fun invokeSuccess(
    onSuccess: (String, String, String) -> Unit,
    newName: String,
    newDesc: String,
    newCover: String
) {
    onSuccess(newName, newDesc, newCover)
}
