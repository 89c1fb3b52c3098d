// Stand-in for the device's media extractor (android.media.MediaExtractor) under Robolectric, whose
// own shadow knows only the tracks a test registers: a 16-bit PCM WAV file (what the stand-in music
// sources serve) is read for real into one raw audio track of its rate and channels, which
// Robolectric's pass-through MediaCodec hands on as PCM. Other files keep no track, as before.
// src/test/resources/robolectric.properties names it among the shadows.
package stubs

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

@Implements(MediaExtractor::class)
class WavExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        val b = File(path).takeIf { it.length() > 44 }?.readBytes()
        if (b != null && String(b, 0, 4) == "RIFF" && String(b, 8, 4) == "WAVE") {
            val h = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN)
            var pos = 12
            var channels = 0
            var rate = 0
            while (pos + 8 <= b.size) {
                val id = String(b, pos, 4)
                val len = h.getInt(pos + 4)
                if (id == "fmt ") { channels = h.getShort(pos + 10).toInt(); rate = h.getInt(pos + 12) }
                if (id == "data" && rate > 0) {
                    val pcm = b.copyOfRange(pos + 8, minOf(b.size, pos + 8 + len))
                    addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat("audio/raw", rate, channels), pcm)
                    break
                }
                pos += 8 + len + (len and 1)
            }
        }
        super.setDataSource(path)
    }
}
