/*
 * Reports the exception's message to onError, or a fixed fallback text when the message is null.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

/**
 * 切换音质异常的错误返回
 */
internal fun reportQualitySwitchError(onError: (String) -> Unit, e: Exception) {
    onError(e.message ?: "切换音质失败")
}
