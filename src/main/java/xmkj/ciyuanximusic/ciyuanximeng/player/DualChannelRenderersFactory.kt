/*
 * Gives ExoPlayer an audio renderer whose sink passes decoded 16-bit PCM through the supplied
 * DualChannelAudioProcessor before playback. The factory keeps that one processor instance, so a
 * caller holding the same reference can change its isLeftEar and processingEnabled flags while
 * audio is playing.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.content.Context
import android.os.Handler

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.audio.MediaCodecAudioRenderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector

import java.util.ArrayList

/**
 * 自定义 RenderersFactory：将 DualChannelAudioProcessor 注入音频渲染管线
 * 专用于双耳道模式
 */
@OptIn(UnstableApi::class)
class DualChannelRenderersFactory(
    context: Context,
    private val dualChannelAudioProcessor: DualChannelAudioProcessor
) : DefaultRenderersFactory(context) {

    /**
     * The audioSink argument is ignored and a new DefaultAudioSink is built on each call. Only one
     * MediaCodecAudioRenderer is added, so extensionRendererMode has no effect and no extension
     * audio renderers are created.
     */
    override fun buildAudioRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        audioSink: AudioSink,
        eventHandler: Handler,
        eventListener: AudioRendererEventListener,
        out: ArrayList<Renderer>
    ) {
        // 构建带自定义 AudioProcessor 的 AudioSink
        val customAudioSink = DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf(dualChannelAudioProcessor))
            .build()

        // 构建音频渲染器，传入自定义 AudioSink
        out.add(
            MediaCodecAudioRenderer(
                context,
                mediaCodecSelector,
                enableDecoderFallback,
                eventHandler,
                eventListener,
                customAudioSink
            )
        )
    }
}
