/*
 * Builds the ExoPlayer in two attempts. The first uses the supplied renderers factory. If that
 * throws, a plain DefaultRenderersFactory is used, and null is returned if that also throws.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.content.Context
import android.util.Log
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer

/**
 * 创建 ExoPlayer 实例。
 * 主路径使用传入的 RenderersFactory；
 * 创建失败时清空 Ciyuanxi 音频处理器并回退到 ExoPlayer 默认渲染器，
 * 仍失败则返回 null。
 */
internal fun createExoPlayer(
    context: Context,
    renderersFactory: DefaultRenderersFactory
): ExoPlayer? {
    // 主路径
    try {
        return ExoPlayer.Builder(context, renderersFactory).build()
    } catch (t: Throwable) {
        Log.e("MusicPlayer", "ExoPlayer 创建失败，回退到默认渲染器", t)
        // This is reset so that MusicPlayer no longer holds the audio processor once the supplied
        // factory has failed.
        MusicPlayer.ciyuanxiAudioProcessor = null
    }
    // 回退路径：主路径失败时使用默认渲染器
    return try {
        ExoPlayer.Builder(context, DefaultRenderersFactory(context)).build()
    } catch (t: Throwable) {
        Log.e("MusicPlayer", "默认渲染器也创建失败，ExoPlayer 不可用", t)
        // Callers must handle null here, since no player exists at all.
        null
    }
}
