/*
 * Renders a mastered 24-bit stereo WAV from a PCM input in stages: the native effect controller
 * writes an intermediate WAV next to the output, the header parser locates its data chunk, the
 * loudness scan derives one broadband gain, and the writer applies that gain with a peak clamp,
 * TPDF dither and error feedback while streaming to the final file. Each stage reads and writes in
 * chunks of CHUNK_FRAMES frames, so memory use does not grow with track length. Progress goes to
 * any object exposing onProgress(Int): 0–50 during the native stage, 55 and 65 between stages, and
 * 65–100 while writing.
 */
package xmkj.ciyuanximusic.ciyuanximeng.master

import android.util.Log
import xmkj.ciyuanximusic.ciyuanximeng.player.CiyuanxiNativeAudioEffectController
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.random.Random

/**
 * 蝰蛇母带渲染器。
 *
 * 流程：
 *   1. DSP 内核 → 临时 WAV
 *   2. 扫描 WAV 数据段，ITU-R BS.1770 简化响度积分
 *   3. 响度归一化至 -14 LUFS
 *   4. 峰值限制 -1 dBTP
 *   5. 16-bit → 24-bit 导出
 *
 * 整个过程全文件流式处理，按固定大小的块读写，内存占用与输入长度无关。
 */
object CiyuanxiViperMasterRenderer {
    private const val TAG = "ViperMaster"

    const val ENGINEERING_SAMPLE_RATE = 96_000
    const val ENGINEERING_BIT_DEPTH = 32

    const val DELIVERY_SAMPLE_RATE = 44_100
    const val DELIVERY_BIT_DEPTH = 24

    const val HIRES_SAMPLE_RATE = 96_000
    const val HIRES_BIT_DEPTH = 24
    const val LOUDNESS_TARGET_LUFS = -14.0
    const val TRUE_PEAK_MAX_DBTP = -1.0   // -1 dBTP 峰值限制
    /**
     * Linear ceiling for the clamp in the writer, 10^(-1/20) ≈ 0.891 of full scale, so a sample at
     * 0.95 after gain is written as 0.891.
     */
    private val TRUE_PEAK_LINEAR = 10.0.pow(TRUE_PEAK_MAX_DBTP / 20.0)

    /**
     * Frames per read; buffers are this times the frame size, e.g. 65536 × 4 = 262144 bytes in and
     * 65536 × 6 = 393216 bytes out for 16-bit stereo.
     */
    private const val CHUNK_FRAMES = 65_536
    private const val MAX_24BIT = 8_388_607.0

    fun export(
        pcmPath: String,
        outPath: String,
        sampleRate: Int,
        progressCallback: Any,
    ): Boolean {
        return try {
            Log.i(TAG, "蝰蛇母带渲染开始: in=$pcmPath, out=$outPath, sr=$sampleRate")
            val stage1Wav = File("$outPath.stage1.wav")
            // Remaps the native stage's 0–100 percent onto 0–50 of the overall bar, e.g. a native
            // 40 is reported as 20.
            val relay1 = ProgressRelay(progressCallback, 0, 50)
            val ok = CiyuanxiNativeAudioEffectController.nativeExportMasterWav(
                pcmPath,
                stage1Wav.absolutePath,
                0,
                sampleRate,
                relay1,
            )
            // On DSP failure the partial intermediate file is removed before returning false.
            if (!ok) {
                Log.e(TAG, "蝰蛇母带 DSP 内核处理失败")
                runCatching { stage1Wav.delete() }
                return false
            }

            // A missing file, a non-RIFF/WAVE header or a chunk walk that runs out of bytes yields
            // null here.
            val meta = parseWavHeader(stage1Wav) ?: run {
                Log.e(TAG, "解析中间 WAV 头失败")
                runCatching { stage1Wav.delete() }
                return false
            }
            Log.i(TAG, "中间 WAV 元信息: sr=${meta.sampleRate}, ch=${meta.channels}, " +
                    "bits=${meta.bitsPerSample}, dataLen=${meta.dataLen}, frames=${meta.dataLen / meta.blockAlign}")
            invokeProgress(progressCallback, 55)

            val lufs = measureLoudnessStream(stage1Wav, meta)
            // Single broadband gain toward the target, e.g. a measured -20.69 LUFS gives +6.69 dB,
            // about ×2.16 linear; the -70.0 fallback gives +56 dB.
            val gainDb = LOUDNESS_TARGET_LUFS - lufs
            val gainLinear = 10.0.pow(gainDb / 20.0)
            val logMsg = String.format(
                "响度测量: %.2f LUFS → 目标 %.1f LUFS, 增益 %.2f dB",
                lufs, LOUDNESS_TARGET_LUFS, gainDb
            )
            Log.i(TAG, logMsg)
            invokeProgress(progressCallback, 65)

            // A write failure removes both the intermediate and the partial output, then rethrows
            // so the outer catch logs it and returns false.
            try {
                writeWav24BitStream(stage1Wav, outPath, meta, gainLinear, progressCallback)
            } catch (e: Exception) {
                runCatching { stage1Wav.delete() }
                runCatching { File(outPath).delete() }
                throw e
            }
            // Cleanup errors are ignored so a leftover temp file does not turn a finished render
            // into a failure.
            runCatching { stage1Wav.delete() }
            invokeProgress(progressCallback, 100)

            val outSize = File(outPath).length()
            Log.i(TAG, "✓ 蝰蛇母带渲染完成: $outPath (${outSize / 1024} KB)")
            true
        } catch (e: Exception) {
            Log.e(TAG, "蝰蛇母带渲染异常: ${e.message}", e)
            false
        }
    }

    /** WAV 头解析元信息。 */
    private data class WavMeta(
        val sampleRate: Int,
        val channels: Int,
        val bitsPerSample: Int,
        val blockAlign: Int,
        val dataOffset: Int,
        val dataLen: Int,
    )

    /** 解析 WAV 头，定位 "data" 段。不依赖 RIFF 标准头的固定偏移。 */
    private fun parseWavHeader(file: File): WavMeta? {
        if (!file.exists()) return null
        file.inputStream().use { input ->
            val buf = ByteArray(64)
            // One read of up to 64 bytes must return at least 44, the size of the smallest
            // canonical header; the chunk walk then refills from the same stream.
            var read = input.read(buf)
            if (read < 44) return null
            // RIFF + WAVE 校验
            if (buf[0] != 'R'.code.toByte() || buf[1] != 'I'.code.toByte()) return null
            if (buf[2] != 'F'.code.toByte() || buf[3] != 'F'.code.toByte()) return null
            if (buf[8] != 'W'.code.toByte() || buf[9] != 'A'.code.toByte()
                || buf[10] != 'V'.code.toByte() || buf[11] != 'E'.code.toByte()) return null
            // 遍历所有 chunk
            var offset = 12
            // File position of buf[0].
            var base = 0
            // Defaults apply if a data chunk appears before any fmt chunk; block align is
            // recomputed from channels and bits rather than read from the header.
            var sr = 44_100; var ch = 2; var bits = 16; var ba = 4
            while (offset + 8 <= read) {
                val id = String(buf, offset, 4, Charsets.US_ASCII)
                val size = ByteBuffer.wrap(buf, offset + 4, 4)
                    .order(ByteOrder.LITTLE_ENDIAN).int
                // Fields are read at fixed offsets counted from the chunk id: channels at +10,
                // sample rate at +12, bits per sample at +22.
                if (id == "fmt ") {
                    ch   = ByteBuffer.wrap(buf, offset + 10, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
                    sr   = ByteBuffer.wrap(buf, offset + 12, 4).order(ByteOrder.LITTLE_ENDIAN).int
                    bits = ByteBuffer.wrap(buf, offset + 22, 2).order(ByteOrder.LITTLE_ENDIAN).short.toInt()
                    ba   = ch * (bits / 8)
                } else if (id == "data") {
                    // The offset is absolute in the file: in a canonical header, fmt at 12 with
                    // size 16 moves offset to 12 + 8 + 16 = 36, so data starts at 0 + 36 + 8 = 44;
                    // odd chunk sizes add a pad byte, so a 17-byte chunk advances 26.
                    return WavMeta(sr, ch, bits, ba, base + offset + 8, size)
                }
                // 向前移动到下一个 chunk
                offset += 8 + size + (size and 1)
                // 如果 chunk 头还没读完，补读一次
                if (offset + 8 > read) {
                    // The stream sits just past the buffered bytes, so skipping the gap lands on
                    // the next chunk header; a partly buffered header is moved to position 0 and
                    // the refill appends after it.
                    val shift = offset - read
                    var kept = 0
                    if (shift > 0) {
                        // Example: with 64 bytes buffered and the next header at offset 1064,
                        // shift is 1000 and those bytes are skipped unread.
                        val skipped = input.skip(shift.toLong())
                        if (skipped != shift.toLong()) return null
                    } else if (shift < 0) {
                        kept = -shift
                        System.arraycopy(buf, offset, buf, 0, kept)
                    }
                    val reread = input.read(buf, kept, buf.size - kept)
                    // The refill must yield a full 8-byte chunk header; end of stream or a short
                    // tail ends the walk with null.
                    if (reread < 0 || kept + reread < 8) return null
                    read = kept + reread
                    // base accumulates the file position of buf[0] so data offsets stay absolute
                    // after each refill.
                    base += offset
                    offset = 0
                }
            }
        }
        return null
    }

    /**
     * ITU-R BS.1770 简化响度估计（流式扫描 data 段）。
     * 不做 K-weighting 滤波，用全频带均方功率作为近似；仅支持 16-bit 输入。
     */
    private fun measureLoudnessStream(file: File, meta: WavMeta): Double {
        if (meta.bitsPerSample != 16) {
            return -70.0
        }
        val totalFrames = meta.dataLen / meta.blockAlign
        // 采样中段 80%（跳过前 10%、后 10%）
        val startFrame = (totalFrames * 0.1).toLong()
        // Only the middle 80% of frames is measured, e.g. 1000 frames gives frames 100 through
        // 899.
        val endFrame   = (totalFrames * 0.9).toLong()
        val frameCount = endFrame - startFrame
        // An empty data chunk, or too few frames for the middle slice to hold any, falls back to
        // -70.0, as does non-16-bit input above.
        if (frameCount <= 0) return -70.0

        return file.inputStream().use { input ->
            // 跳到 startFrame
            val skipBytes = meta.dataOffset + startFrame * meta.blockAlign
            // The skip loop stops if skip makes no progress; reading then starts wherever the
            // stream stands.
            var skipped = 0L
            while (skipped < skipBytes) {
                val n = input.skip(skipBytes - skipped)
                if (n <= 0) break
                skipped += n
            }
            var sumSq = 0.0
            var sampleCount = 0L
            val buf = ByteArray(CHUNK_FRAMES * meta.blockAlign)
            var remaining = frameCount
            while (remaining > 0) {
                val chunkFrames = min(CHUNK_FRAMES.toLong(), remaining).toInt()
                val need = chunkFrames * meta.blockAlign
                val read = input.read(buf, 0, need)
                if (read <= 0) break
                val frames = read / meta.blockAlign
                val bb = ByteBuffer.wrap(buf, 0, frames * meta.blockAlign).order(ByteOrder.LITTLE_ENDIAN)
                for (i in 0 until frames) {
                    var power = 0.0
                    for (c in 0 until meta.channels) {
                        val s = bb.short.toInt() / 32767.0
                        power += s * s
                    }
                    // Each frame contributes the mean of its channels' squared samples, so mono
                    // and stereo land on the same scale.
                    sumSq += power / meta.channels
                    sampleCount++
                }
                remaining -= frames
            }
            val meanPower = if (sampleCount > 0) sumSq / sampleCount else 0.0
            // -0.691 is the BS.1770 offset; a mean power of 0.01 gives -0.691 + 10 × (-2) = -20.69
            // LUFS, while pure silence gives -70.0.
            if (meanPower > 0.0) -0.691 + 10.0 * log10(meanPower) else -70.0
        }
    }

    /**
     * 16-bit → 24-bit 导出（流式扫描 data 段，逐块处理）。
     * 输出 2-channel / 24-bit，采样率与中间 WAV 相同。
     * 单声道输入复制到两个声道，多声道输入取前两个声道。
     */
    private fun writeWav24BitStream(
        inputFile: File, outPath: String, meta: WavMeta,
        gainLinear: Double,
        progressCallback: Any,
    ) {
        // Only 16-bit samples are decoded below; any other depth throws, which export turns into
        // false after deleting both files.
        if (meta.bitsPerSample != 16) {
            throw IllegalStateException("仅支持 16-bit WAV 输入，实际 ${meta.bitsPerSample}-bit")
        }
        // 交付格式为 2 声道 × 24-bit，不做重采样，沿用中间 WAV 的采样率
        val outCh = 2
        val outBitDepth = 24
        val outBytesPerSample = outBitDepth / 8
        val inFrames = meta.dataLen / meta.blockAlign
        // Sizes come from the input frame count, e.g. 441000 frames give 441000 × 2 × 3 = 2646000
        // data bytes and a RIFF size of 36 + 2646000, the file length minus the 8-byte RIFF
        // header.
        val dataSize = inFrames * outCh * outBytesPerSample
        val totalFileSize = 36 + dataSize
        // E.g. 44100 × 2 × 3 = 264600 bytes per second, with a block align of 6.
        val outByteRate = meta.sampleRate * outCh * outBytesPerSample
        val outBlockAlign = outCh * outBytesPerSample

        inputFile.inputStream().use { input ->
            // 跳到 data 段起始
            var skipped = 0L
            // If skip stalls before the data offset, reading begins wherever the stream stopped.
            while (skipped < meta.dataOffset) {
                val n = input.skip(meta.dataOffset - skipped)
                if (n <= 0) break
                skipped += n
            }

            FileOutputStream(outPath).use { output ->
                // ── 写 WAV 头（24-bit / 2ch）─────────────
                val hdr = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                hdr.put('R'.code.toByte()); hdr.put('I'.code.toByte())
                hdr.put('F'.code.toByte()); hdr.put('F'.code.toByte())
                hdr.putInt(totalFileSize)
                hdr.put('W'.code.toByte()); hdr.put('A'.code.toByte())
                hdr.put('V'.code.toByte()); hdr.put('E'.code.toByte())
                hdr.put('f'.code.toByte()); hdr.put('m'.code.toByte())
                hdr.put('t'.code.toByte()); hdr.put(' '.code.toByte())
                hdr.putInt(16)
                hdr.putShort(1.toShort())        // PCM
                hdr.putShort(outCh.toShort())
                hdr.putInt(meta.sampleRate)
                hdr.putInt(outByteRate)
                hdr.putShort(outBlockAlign.toShort())
                hdr.putShort((outBytesPerSample * 8).toShort())
                hdr.put('d'.code.toByte()); hdr.put('a'.code.toByte())
                hdr.put('t'.code.toByte()); hdr.put('a'.code.toByte())
                // The header is written before any audio, so its sizes are fixed from dataLen
                // rather than from the frames actually converted.
                hdr.putInt(dataSize)
                output.write(hdr.array())

                // ── 逐块流式转换 ──────────────────────────────────
                // 24 位输出使用 TPDF 抖动加量化误差反馈
                val rng = Random(0x56495245L)
                // Error carries are kept per output channel and persist across chunks; the fixed
                // seed makes the dither sequence, and so the output bytes, repeat for the same
                // input.
                var errL = 0.0; var errR = 0.0
                val scale24 = (1 shl 23) - 1   // 8388607
                val minVal24 = -(1L shl 23)    // -8388608
                val inBuf = ByteArray(CHUNK_FRAMES * meta.blockAlign)
                val outBuf = ByteArray(CHUNK_FRAMES * outCh * outBytesPerSample)
                var framesDone = 0L
                val truePeakLinear = TRUE_PEAK_LINEAR  // -1 dBTP = 10^(-1/20)
                while (true) {
                    val read = input.read(inBuf)
                    if (read <= 0) break
                    val frames = read / meta.blockAlign
                    val bb = ByteBuffer.wrap(inBuf, 0, frames * meta.blockAlign).order(ByteOrder.LITTLE_ENDIAN)
                    var outPos = 0
                    for (f in 0 until frames) {
                        // 读所有声道
                        val inSamples = DoubleArray(meta.channels)
                        for (c in 0 until meta.channels) {
                            inSamples[c] = bb.short.toInt() / 32767.0
                        }
                        // 对齐到 2 声道
                        for (ow in 0 until outCh) {
                            // Mono input maps both outputs to channel 0; with more than two
                            // channels only channels 0 and 1 are used.
                            val inIdx = if (ow >= meta.channels) meta.channels - 1 else ow
                            var s = inSamples[inIdx] * gainLinear
                            // 峰值限制（-1 dBTP）
                            if (s > truePeakLinear) s = truePeakLinear
                            // Gain is applied before the clamp, e.g. 30000/32767 ≈ 0.916 at ×1.5
                            // becomes 1.373 and is cut to 0.891.
                            if (s < -truePeakLinear) s = -truePeakLinear
                            // TPDF（Triangular PDF）抖动：两个独立均匀分布之差
                            // 幅度 = 1 LSB（24-bit）
                            val carry = if (ow == 0) errL else errR
                            // Each nextDouble lies in [0, 1), so the difference lies in (-1, 1)
                            // LSB with a triangular distribution peaking at zero.
                            val dither = (rng.nextDouble() - rng.nextDouble()) * (1.0 / MAX_24BIT)
                            val dithered = s + carry + dither
                            // 有符号量化并削波到 24-bit 范围
                            val scaled = dithered * MAX_24BIT
                            // toLong truncates toward zero: 0.5 × 8388607 = 4194303.5 becomes
                            // 4194303, leaving 0.5 LSB as error for the next sample of this
                            // channel.
                            var out24 = scaled.toLong()
                            if (out24 > scale24) out24 = scale24.toLong()
                            if (out24 < minVal24) out24 = minVal24
                            // 写 3 字节 little-endian（有符号 24-bit）
                            outBuf[outPos++] = (out24 and 0xFF).toByte()
                            // Shifts on the Long keep two's complement, so -1 is written as the
                            // bytes FF FF FF.
                            outBuf[outPos++] = ((out24 shr 8) and 0xFF).toByte()
                            outBuf[outPos++] = ((out24 shr 16) and 0xFF).toByte()
                            // 更新量化误差反馈
                            val quantError = (scaled - out24) / MAX_24BIT
                            // The error is stored in normalized units and added to the next sample
                            // of the same channel before dithering.
                            if (ow == 0) errL = quantError else errR = quantError
                        }
                    }
                    output.write(outBuf, 0, outPos)
                    framesDone += frames
                    // 后 35% 进度用于 24-bit 转换阶段
                    val progress = 65 + (35 * framesDone / inFrames).toInt().coerceIn(0, 35)
                    // Overall progress runs 65–100 here, e.g. half the frames done gives 65 + 35 ×
                    // 1/2 = 65 + 17 = 82 with integer division.
                    invokeProgress(progressCallback, progress)
                }
            }
        }
    }

    /**
     * Looks up a public onProgress(int) by reflection so any callback type works; a missing method
     * or an exception thrown from it is swallowed and that update is simply not reported.
     */
    private fun invokeProgress(callback: Any, percent: Int) {
        try {
            val method = callback.javaClass.getMethod("onProgress", Int::class.javaPrimitiveType)
            method.invoke(callback, percent)
        } catch (_: Exception) { }
    }

    /**
     * Wraps the caller's callback so a sub-stage can report its own 0–100 while the outer bar
     * moves only within startPercent..endPercent.
     */
    private class ProgressRelay(
        private val callback: Any,
        private val startPercent: Int,
        private val endPercent: Int,
    ) {
        fun onProgress(percent: Int) {
            // Integer math with a final clamp: for 0..50, an input of 99 maps to 49, and an input
            // of 150 maps to 75 and is held at 50.
            val remapped = startPercent + ((endPercent - startPercent) * percent / 100)
            invokeProgress(callback, remapped.coerceIn(startPercent, endPercent))
        }
    }
}
