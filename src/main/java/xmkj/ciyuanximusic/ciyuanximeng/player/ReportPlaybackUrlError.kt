/*
 * Always passes one fixed playback-link failure message to onError.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

/**
 * 播放URL获取失败的错误返回
 */
internal fun reportPlaybackUrlError(onError: (String) -> Unit) {
    onError("获取播放链接失败")
}
