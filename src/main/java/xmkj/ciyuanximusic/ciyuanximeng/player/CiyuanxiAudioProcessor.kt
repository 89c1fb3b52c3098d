/*
 * Runs 16-bit PCM through a media3 audio processor that either passes each input chunk through
 * unchanged or hands its samples to the native effect controller. queueInput consumes the whole
 * remaining input and stores the result in bypassBuffer as a new direct buffer. getOutput returns
 * that buffer once and puts the shared empty buffer back, so a chunk not taken before the next
 * queueInput is overwritten. flush drops pending output and clears native reverb lines, and reset
 * also forgets the format.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.audio.AudioProcessor
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * 自定义 AudioProcessor
 * 作用：在 ExoPlayer 的音频处理管线中，对 PCM 音频流做逐帧处理。
 *
 * 处理逻辑（完全委托给 Native C++ 引擎）：
 * - configure(): 记录音频格式，只接受 16-bit PCM
 * - queueInput(): ByteBuffer(16-bit PCM) → ShortArray → CiyuanxiNativeAudioEffectController.processSamples(in-place) → bypassBuffer输出
 *   引擎未活跃时复制输入数据原样透传
 * - getOutput(): 返回 bypassBuffer 并重置为空缓冲区
 * - queueEndOfStream(): 标记处理结束
 * - flush(): 清空输出并清除 Native 混响延迟线
 */
class CiyuanxiAudioProcessor : AudioProcessor {

    private val TAG = "CiyuanxiAudioProc"

    // 当前音频格式描述
    private var inputFormat: AudioProcessor.AudioFormat? = null

    private var outputBuffer: ByteBuffer = EMPTY_BUFFER

    // 待 getOutput 返回的输出数据缓冲区
    private var bypassBuffer: ByteBuffer = EMPTY_BUFFER

    // 是否已配置
    private var configured = false

    // 是否已处理到流结束
    private var inputEnded = false

    // 激活标记
    @Volatile
    private var active = false

    companion object {
        /**
         * Zero-capacity marker for no pending output; isEnded compares with ByteBuffer.equals,
         * which compares remaining content, so any buffer with nothing left also matches.
         */
        private val EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder())

        /**
         * 检查 Native 引擎是否活跃且需要处理音频：
         * Native 库可用且已初始化，并且以下任一模式开启：
         * 1D音效、母带、真3D母带、全景母带、AI母带、独占AI母带。
         * 出现异常时视为未活跃。
         */
        private fun isNativeEngineActive(): Boolean {
            // Any exception from the controller queries counts as inactive, so the audio falls
            // back to pass-through instead of failing.
            return try {
                if (!CiyuanxiNativeAudioEffectController.isNativeAvailable() ||
                    !CiyuanxiNativeAudioEffectController.isInitializedInternal()) {
                    false
                } else {
                    // ★ 以下任一状态为true，就需要Native处理音频
                    val needsProcessing =
                        CiyuanxiNativeAudioEffectController.isEnabledInternal() ||
                        CiyuanxiNativeAudioEffectController.isMasterModeInternal() ||
                        CiyuanxiNativeAudioEffectController.isZhenMasterModeInternal() ||
                        CiyuanxiNativeAudioEffectController.isPanoramaMasterModeInternal() ||
                        CiyuanxiNativeAudioEffectController.isAiMasterModeInternal() ||
                        CiyuanxiNativeAudioEffectController.isExclusiveAiMasterModeInternal()
                    needsProcessing
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    // ==================== AudioProcessor 接口实现 ====================

    @Throws(AudioProcessor.UnhandledAudioFormatException::class)
    @Override
    override fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat {
        // 只处理 PCM 16-bit
        if (inputAudioFormat.encoding != C.ENCODING_PCM_16BIT) {
            // Any other encoding, such as float PCM, is rejected here.
            throw AudioProcessor.UnhandledAudioFormatException(inputAudioFormat)
        }

        inputFormat = inputAudioFormat

        configured = true

        Log.i(TAG, "AudioProcessor 已配置: sampleRate=${inputAudioFormat.sampleRate}, " +
                "channels=${inputAudioFormat.channelCount}")

        // Output format equals input, so each output chunk has the same byte count as its input
        // chunk.
        return inputAudioFormat // 返回相同格式，不做格式转换
    }

    @Override
    override fun isActive(): Boolean {
        // Reports configured rather than the active field, so the processor stays in the chain
        // while effects are off and pass-through is decided per chunk in queueInput.
        return configured
    }

    @Override
    override fun queueInput(inputBuffer: ByteBuffer) {
        val bytesRemaining = inputBuffer.remaining()
        // An empty input clears any output still pending.
        if (bytesRemaining <= 0) {
            bypassBuffer = EMPTY_BUFFER
            return
        }

        // ★ 检查 Native 引擎是否需要实际处理音频
        // 如果引擎未开启（所有音效关闭），直接透传
        if (!isNativeEngineActive()) {
            // Bypass：复制一份输入数据原样输出
            val output = ByteBuffer.allocateDirect(bytesRemaining).order(ByteOrder.nativeOrder())
            // Copies from a duplicate so inputBuffer's position is not moved by the copy; the next
            // lines then mark all input consumed.
            output.put(inputBuffer.duplicate().order(ByteOrder.nativeOrder()))
            output.flip()
            bypassBuffer = output
            inputBuffer.position(inputBuffer.limit())
            return
        }

        // ★★★ 将 inputBuffer 转换为 ShortArray，调用 Native C++ 音效处理 ★★★
        val shortCount = bytesRemaining / 2
        // Integer division drops an odd trailing byte: with 7 bytes there are 3 shorts, position
        // moves by 6, and 1 byte stays unread in inputBuffer.
        val shortArray = ShortArray(shortCount)
        val savedPosition = inputBuffer.position()
        // This sets inputBuffer's own byte order; the short view starts at the current position.
        inputBuffer.order(ByteOrder.nativeOrder())
            .asShortBuffer()
            .get(shortArray)
        // asShortBuffer().get() 不会推进 inputBuffer 的 position，需手动推进
        inputBuffer.position(shortCount * 2 + savedPosition)

        // 调用 Native C++ 处理 ShortArray（in-place 修改）
        try {
            // If this throws, the array still holds the samples it already had, and they are
            // output so audio keeps flowing.
            CiyuanxiNativeAudioEffectController.processSamples(shortArray)
        } catch (e: Exception) {
            Log.e(TAG, "nativeProcessSamples 异常: ${e.message}")
        }

        // 将处理后的数据写入新的直接缓冲区作为输出
        val outBuf = ByteBuffer.allocateDirect(shortCount * 2)
            .order(ByteOrder.nativeOrder())
        val asShortBuf = outBuf.asShortBuffer()
        // Writing through the short view leaves outBuf at position 0, so setting the limit to the
        // byte count is enough and no flip is needed.
        asShortBuf.put(shortArray)
        outBuf.limit(shortCount * 2)
        bypassBuffer = outBuf
    }

    @Override
    override fun queueEndOfStream() {
        inputEnded = true
        // Any chunk not yet taken by getOutput is discarded here.
        bypassBuffer = EMPTY_BUFFER
    }

    @Override
    override fun getOutput(): ByteBuffer {
        val output = bypassBuffer
        bypassBuffer = EMPTY_BUFFER
        return output
    }

    @Override
    override fun isEnded(): Boolean {
        return inputEnded && bypassBuffer == EMPTY_BUFFER
    }

    @Override
    override fun flush() {
        bypassBuffer = EMPTY_BUFFER
        inputEnded = false
        try {
            if (CiyuanxiNativeAudioEffectController.isNativeAvailable()) {
                // Java-side state is reset before this call, and exceptions are ignored, so flush
                // always completes.
                CiyuanxiNativeAudioEffectController.clearReverbLines()
            }
        } catch (e: Exception) { /* ignore */ }
    }

    @Override
    override fun reset() {
        inputFormat = null
        configured = false
        // The only assignment to this flag; the class never reads it.
        active = false
        bypassBuffer = EMPTY_BUFFER
        inputEnded = false
    }
}
