package xmkj.ciyuanximusic.ciyuanximeng.master

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CiyuanxiViperMasterRendererTest {
    class Progress {
        val seen = mutableListOf<Int>()
        fun onProgress(percent: Int) { seen += percent }
    }

    @Test
    fun exportsPcmAsLoudnessNormalized24BitWavOfTheSameLengthAndRate() {
        val dir = Files.createTempDirectory("master").toFile()
        val frames = 48_000 // one second at a rate the export does not resample
        // One second of a quiet 1 kHz tone, interleaved stereo 16-bit, as decodeToPcm writes it.
        val pcm = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        repeat(frames) { val s = (3000 * sin(2 * PI * 1000 * it / 48_000)).toInt().toShort(); pcm.putShort(s).putShort(s) }
        val pcmFile = File(dir, "in.raw").apply { writeBytes(pcm.array()) }
        val out = File(dir, "out.wav")
        val progress = Progress()

        assertTrue(CiyuanxiViperMasterRenderer.export(pcmFile.path, out.path, 48_000, progress))

        val wav = ByteBuffer.wrap(out.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals(44 + frames * 6, wav.capacity())
        assertEquals("RIFF", String(out.readBytes(), 0, 4))
        assertEquals(listOf(2, 48_000, 48_000 * 6, 24, frames * 6), listOf(wav.getShort(22).toInt(), wav.getInt(24), wav.getInt(28), wav.getShort(34).toInt(), wav.getInt(40)))
        // The native stage reports 0..100 through the relay as 0..50; the renderer ends at 100.
        assertTrue(progress.seen.contains(50) && progress.seen.last() == 100)
        assertFalse(File(out.path + ".stage1.wav").exists())
        // Mean power of the middle 80 %, as the renderer measures it, is at the -14 LUFS target.
        var sum = 0.0
        for (i in frames / 10 until frames * 9 / 10) {
            val p = 44 + i * 6
            val v = (wav.get(p).toInt() and 0xFF) or ((wav.get(p + 1).toInt() and 0xFF) shl 8) or (wav.get(p + 2).toInt() shl 16)
            sum += (v / 8_388_607.0).let { it * it }
        }
        assertEquals(-14.0, -0.691 + 10 * log10(sum / (frames * 8 / 10)), 0.05)
    }
}
