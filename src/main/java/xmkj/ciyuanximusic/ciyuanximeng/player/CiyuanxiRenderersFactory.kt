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
 * 自定义 RenderersFactory：将 CiyuanxiAudioProcessor 注入音频渲染管线
 *
 * 原理说明：
 *   ExoPlayer 的音频渲染管线为：MediaCodec(解码) -> AudioSink(播放)
 *   本类重写 buildAudioRenderers 方法，构建带自定义效果处理器的 AudioSink
 *   这样音频数据在送到扬声器之前，会经过 CiyuanxiAudioProcessor 的 queueInput/getOutput 链
 *
 * 使用方式：
 *   val renderersFactory = CiyuanxiRenderersFactory(context, ciyuanxiAudioProcessor)
 *   val player = ExoPlayer.Builder(context, renderersFactory).build()
 */
@OptIn(UnstableApi::class)
class CiyuanxiRenderersFactory(
    context: Context,
    private val ciyuanxiAudioProcessor: CiyuanxiAudioProcessor
) : DefaultRenderersFactory(context) {

    /**
     * 重写音频渲染器构建方法，注入自定义 AudioProcessor
     *
     * 传入的 audioSink 不被使用，改用带 CiyuanxiAudioProcessor 的 DefaultAudioSink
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
        // 构建带自定义 Processor 的 AudioSink
        val customAudioSink = DefaultAudioSink.Builder(context)
            .setAudioProcessors(arrayOf(ciyuanxiAudioProcessor))
            .build()

        // 构建音频渲染器，传入我们的自定义 AudioSink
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
