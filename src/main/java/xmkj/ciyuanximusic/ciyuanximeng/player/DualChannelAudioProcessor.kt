package xmkj.ciyuanximusic.ciyuanximeng.player

import android.util.Log

import androidx.annotation.OptIn
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.util.UnstableApi

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 双耳道 AudioProcessor — 实现 Media3 AudioProcessor
 *
 * 工作原理：
 * 1. 作为 ExoPlayer 音频管线中的 AudioProcessor，接入音频渲染链
 * 2. 每个 buffer 通过 DualChannelNativeController 调用 native 处理，并传入耳道标识 isLeftEar
 *
 * PCM 格式：PCM_16BIT, 可变采样率
 *
 * 旁路策略：
 * - 不处理时直接透传原始数据
 * - native 库未加载时自动降级为透传
 * - 支持实时开关（processingEnabled 标志）
 */
@UnstableApi
class DualChannelAudioProcessor(
    isLeftEar: Boolean = true
) : AudioProcessor {

    companion object {
        private const val TAG = "DualChannelAudioProc"

        /** 空 buffer 常量，表示没有可用的输出数据 */
        private val EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())
    }

    // --- 内部状态 ---

    /** 是否已配置 */
    private var configured = false

    /** 输入音频格式 */
    private var inputFormat: AudioProcessor.AudioFormat? = null

    /** 输出 buffer（透传或处理后数据） */
    private var bypassBuffer: ByteBuffer = EMPTY_BUFFER

    /** 是否已收到 end of stream */
    private var inputEnded = false

    /** 当前耳道标识 */
    @Volatile
    var isLeftEar: Boolean = isLeftEar

    /** 处理开关 */
    @Volatile
    var processingEnabled: Boolean = true

    // --- AudioProcessor 接口实现 ---

    /**
     * 配置音频处理器
     * 接收输入格式并返回输出格式（本 Processor 不改变格式）
     */
    @OptIn(UnstableApi::class)
    override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // 本 Processor 只处理 PCM 16-bit，格式不变
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            // Only 16-bit PCM is accepted. Throwing here reports that this processor cannot handle
            // the format.
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }
        inputFormat = inputAudioFormat
        configured = true

        Log.i(TAG, "AudioProcessor 已配置[${if (isLeftEar) "左耳" else "右耳"}]: " +
                "sampleRate=${inputAudioFormat.sampleRate}, " +
                "channels=${inputAudioFormat.channelCount}")

        // The output format equals the input because samples are rewritten in place, so byte
        // count, sample rate and channel count stay the same.
        return inputAudioFormat
    }

    /**
     * Stays active whenever a 16-bit format is configured, even with processingEnabled off;
     * queueInput then copies the data through unchanged.
     */
    override fun isActive(): Boolean = configured

    /**
     * queueInput: 输入音频数据
     *
     * 不处理时直接将 inputBuffer 拷贝到 bypassBuffer（透传）。
     * 处理时：将 ShortBuffer 复制为 ShortArray，调用 JNI 处理后拷回。
     *
     * 注意：inputBuffer 的 position 到 limit 是完整的 PCM 数据，
     * 且必须全部消费（position 推进到 limit）。
     */
    override fun queueInput(inputBuffer: ByteBuffer) {
        val inputSize = inputBuffer.remaining()
        // Empty input produces no output buffer.
        if (inputSize <= 0) {
            bypassBuffer = EMPTY_BUFFER
            return
        }

        // 必须处理数据：拷贝到 direct buffer，按需调用 JNI 处理
        if (processingEnabled && DualChannelNativeController.isNativeAvailable()) {
            // 将 ByteBuffer 中的 PCM 数据拷贝为 ShortArray 以便 JNI 处理
            val shortCount = inputSize / 2
            // The byte count is halved to get the sample count; for example, 4096 bytes give 2048
            // interleaved shorts across all channels.
            val shortArray = ShortArray(shortCount)

            // 使用 ShortBuffer 读取（保持字节序）
            val savedPosition = inputBuffer.position()
            inputBuffer.order(java.nio.ByteOrder.nativeOrder())
                .asShortBuffer()
                .get(shortArray)
            // 将 position 推进到已读取的数据之后
            inputBuffer.position(savedPosition + shortCount * 2)

            // 调用 JNI 处理
            try {
                // The array is modified in place. If the call fails, the unmodified samples are
                // still emitted.
                DualChannelNativeController.processSamples(shortArray, isLeftEar)
            } catch (e: Exception) {
                Log.e(TAG, "nativeDualChannelProcess 异常: ${e.message}")
            }

            // 将处理后的数据写回 DirectBuffer
            val directBuf = ByteBuffer.allocateDirect(shortCount * 2)
                .order(java.nio.ByteOrder.nativeOrder())
            directBuf.asShortBuffer().put(shortArray)
            directBuf.limit(shortCount * 2)
            bypassBuffer = directBuf
        } else {
            // 透传：拷贝所有剩余数据到 DirectBuffer
            val directBuf = ByteBuffer.allocateDirect(inputSize)
                .order(java.nio.ByteOrder.nativeOrder())
            // duplicate() leaves the input position alone; the input is consumed explicitly below.
            directBuf.put(inputBuffer.duplicate().order(java.nio.ByteOrder.nativeOrder()))
            directBuf.flip()
            bypassBuffer = directBuf
            // 注意：ByteBuffer.flip() 的语义是 (limit=position, position=0)，
            // 用于将 put 写入的数据转为输出消费。不要与 consume（position 推进到 limit）混淆。
            inputBuffer.position(inputBuffer.limit())
        }
    }

    override fun queueEndOfStream() {
        inputEnded = true
        // Pending output is cleared, so isEnded becomes true immediately.
        bypassBuffer = EMPTY_BUFFER
    }

    override fun getOutput(): ByteBuffer {
        val output = bypassBuffer
        // Each buffer is returned only once; later calls get the empty buffer until new input
        // arrives.
        bypassBuffer = EMPTY_BUFFER
        return output
    }

    override fun isEnded(): Boolean {
        // This compares identity with the shared empty instance, not remaining().
        return inputEnded && bypassBuffer === EMPTY_BUFFER
    }

    override fun flush() {
        bypassBuffer = EMPTY_BUFFER
        // Playback may continue after a flush, so the end flag is cleared but the format is kept.
        inputEnded = false
    }

    override fun reset() {
        inputFormat = null
        // configure must run again before isActive returns true.
        configured = false
        bypassBuffer = EMPTY_BUFFER
        inputEnded = false
    }
}
