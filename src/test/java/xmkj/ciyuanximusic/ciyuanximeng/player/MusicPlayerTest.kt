/*
 * Drives MusicPlayer without any UI, playing silent WAV files written to the cache directory
 * through ExoPlayer to Robolectric's audio shadow. runUntil advances ExoPlayer's playback looper
 * and the main looper until a condition on MusicPlayer's state holds. setUp initialises the
 * singleton before each test and tearDown releases it. The tests cover queue order under each play
 * mode, pause and seek, recent plays and listening totals, saving state, tracks with no URL, and
 * embedded lyrics.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.os.Looper
import androidx.media3.common.Player
import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer.PlayMode
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer.TrackInfo
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackStateManager
import xmkj.ciyuanximusic.ciyuanximeng.util.embedMetadataToAudioFile
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaybackTracker
import xmkj.ciyuanximusic.ciyuanximeng.util.RecentPlayManager
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** Plays WAV files made for the run through ExoPlayer to Robolectric's AudioTrack shadow. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MusicPlayerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Throws until MusicPlayer has created its ExoPlayer, so only use it after playback has
     * started.
     */
    private val player get() = MusicPlayer._exoPlayer!!

    /** A silent 16-bit mono 8 kHz PCM WAV of [seconds]. */
    private fun track(name: String, seconds: Int): TrackInfo {
        val file = File(context.cacheDir, "$name.wav")
        // 8000 samples a second at 2 bytes each, so 600 seconds is 9_600_000 data bytes.
        val bytes = 8000 * 2 * seconds
        RandomAccessFile(file, "rw").use { f ->
            fun int(v: Int, n: Int) = repeat(n) { f.write(v shr (8 * it)) }
            // The header is 44 bytes: the RIFF size (36 plus the data), a 16-byte fmt chunk, PCM
            // format 1 and one channel.
            f.writeBytes("RIFF"); int(36 + bytes, 4); f.writeBytes("WAVEfmt "); int(16, 4); int(1, 2); int(1, 2)
            // Then 8000 Hz, 16000 bytes a second, 2-byte blocks, 16 bits and the data size.
            int(8000, 4); int(16000, 4); int(2, 2); int(16, 2); f.writeBytes("data"); int(bytes, 4)
            // Extends the file to header plus data without writing any samples.
            f.setLength(44L + bytes)
        }
        // The local path is set, so playing this track needs no URL lookup.
        return TrackInfo(name, "歌手", "", "hash-$name", seconds, "id-$name", file.path)
    }

    /**
     * Files are written only when a test first uses them.
     */
    private val a by lazy { track("a", 600) }
    private val b by lazy { track("b", 600) }

    /** Idles the playback and main loopers with a little real time between until [done] or [ms] pass. */
    private fun runUntil(ms: Long = 3000, done: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            MusicPlayer._exoPlayer?.let { shadowOf(it.playbackLooper).idle() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(5)
        }
        return false
    }

    private fun playing(t: TrackInfo) = runUntil { MusicPlayer.currentTrack == t && MusicPlayer.isPlaying }

    @Before
    fun setUp() {
        MusicPlayer.hasSyncedCloudQuality = true // no cloud settings server here
        // The source is enabled before init, so every test starts with it on unless it turns it
        // off itself.
        MusicPlayer.setSourceEnabled(true)
        MusicPlayer.init(context)
    }

    @After
    fun tearDown() {
        MusicPlayer.release()
        // Lets the work queued by release run before the next test.
        runUntil(300)
    }

    @Test
    fun queuePlaysThroughAndSequenceStopsAtTheEnd() {
        val last = track("last", 3)
        MusicPlayer.playMode = PlayMode.SEQUENCE
        MusicPlayer.playAll(listOf(a, last))
        assertTrue(runUntil { MusicPlayer.isPlaying && MusicPlayer.playProgress > 0f })
        val progress = MusicPlayer.playProgress
        assertTrue(runUntil { MusicPlayer.playProgress > progress })
        // A second before the end of the 600 s track, so playback moves on to the 3-second track
        // and ends within moments.
        MusicPlayer.seekTo(599_000)
        assertTrue(runUntil { MusicPlayer.currentTrack == last && player.playbackState == Player.STATE_ENDED })
        // A further wait shows that SEQUENCE does not wrap to the start after the last track ends.
        runUntil(500)
        assertEquals(last, MusicPlayer.currentTrack)
        assertEquals(1, MusicPlayer.currentQueueIndex)
        assertEquals(false, MusicPlayer.isPlaying)
    }

    @Test
    fun nextAndPreviousFollowThePlayMode() {
        MusicPlayer.playQueue = listOf(a, b)
        MusicPlayer.playMode = PlayMode.SEQUENCE
        MusicPlayer.playTrackFromQueue(1)
        assertTrue(playing(b))
        MusicPlayer.playNext()
        // In SEQUENCE at the last index, playNext stays at index 1.
        assertEquals(1, MusicPlayer.currentQueueIndex)
        MusicPlayer.playMode = PlayMode.REPEAT_ALL
        // REPEAT_ALL wraps from index 1 to 0, and playPrevious then wraps back from 0 to 1.
        MusicPlayer.playNext()
        assertTrue(playing(a))
        assertEquals(0, MusicPlayer.currentQueueIndex)
        MusicPlayer.playPrevious()
        assertTrue(playing(b))
        MusicPlayer.playMode = PlayMode.REPEAT_ONE
        MusicPlayer.pause()
        runUntil { !MusicPlayer.isPlaying }
        // REPEAT_ONE makes playNext replay b, and playing resumes even though it was paused.
        MusicPlayer.playNext()
        assertTrue(playing(b))
        assertEquals(1, MusicPlayer.currentQueueIndex)
        val c = track("c", 600)
        MusicPlayer.playQueue = listOf(a, b, c)
        MusicPlayer.playMode = PlayMode.SHUFFLE
        // With three tracks, SHUFFLE's next never picks the current index.
        repeat(5) {
            val before = MusicPlayer.currentQueueIndex
            MusicPlayer.playNext()
            val now = MusicPlayer.currentQueueIndex
            assertTrue(now in 0..2 && now != before)
            assertTrue(playing(MusicPlayer.playQueue[now]))
        }
    }

    @Test
    fun pauseStopsProgressAndSeekMovesThePosition() {
        MusicPlayer.playAll(listOf(a))
        assertTrue(playing(a))
        MusicPlayer.pause()
        assertTrue(runUntil { !MusicPlayer.isPlaying })
        val held = player.currentPosition
        runUntil(600)
        // A paused position must not move over 600 ms.
        assertEquals(held, player.currentPosition)
        MusicPlayer.seekTo(120_000)
        runUntil(300)
        assertEquals(120_000, player.currentPosition)
        MusicPlayer.seekToProgress(0.5f)
        runUntil(300)
        // 0.5 of the 600 s track is 300_000 ms.
        assertEquals(300_000, player.currentPosition)
        // Seeking does not resume playback.
        assertEquals(false, MusicPlayer.isPlaying)
        MusicPlayer.togglePlayPause()
        assertTrue(playing(a))
    }

    @Test
    fun playedTrackIsInRecentPlaysAndListeningTotals() {
        UserSession.init(context)
        UserSession.login("u1", "user", "u@example.com", "token")
        PlaybackTracker.init(context)
        // Cleared so the list holds only the tracks this test plays.
        RecentPlayManager.clear(context)
        val songsBefore = PlaybackTracker.uniqueSongsCount
        MusicPlayer.playAll(listOf(b, a))
        assertTrue(playing(b))
        MusicPlayer.pause()
        // Switching tracks while paused starts a plays anyway.
        MusicPlayer.playTrackFromQueue(1)
        assertTrue(playing(a))
        runUntil(300)
        // Most recent first: a, then b.
        assertEquals(listOf("a", "b"), RecentPlayManager.getAll(context).map { it.name })
        // Two distinct songs raise the count by two.
        assertEquals(songsBefore + 2, PlaybackTracker.uniqueSongsCount)
        UserSession.logout()
    }

    @Test
    fun stateManagerSavesAndRestoresQueueIndexModeAndPosition() {
        MusicPlayer.playQueue = listOf(a, b)
        MusicPlayer.playMode = PlayMode.SHUFFLE
        MusicPlayer.playTrackFromQueue(1)
        assertTrue(playing(b))
        MusicPlayer.pause()
        MusicPlayer.seekTo(42_000)
        runUntil(300)
        PlaybackStateManager.saveState(context)
        // Must be non-null right after a save.
        val state = PlaybackStateManager.loadState(context)!!
        assertEquals(listOf(a, b), state.queue)
        assertEquals(1, state.currentIndex)
        assertEquals(b, state.currentTrack)
        assertEquals(PlayMode.SHUFFLE, state.playMode)
        assertEquals(42_000L, state.playPosition)
    }

    @Test
    fun trackWithoutUrlMovesOnOrStopsAsHandlePlayFailureSays() {
        // No local path, and with the source disabled no URL can be fetched.
        val remote = TrackInfo("remote", "歌手", "", "hash-r", 200, "id-r")
        MusicPlayer.setSourceEnabled(false)
        MusicPlayer.playQueue = listOf(a, remote)
        MusicPlayer.currentQueueIndex = 0
        MusicPlayer.playMode = PlayMode.REPEAT_ALL
        // Under REPEAT_ALL, the failed remote track is skipped and the queue wraps back to a at
        // index 0.
        MusicPlayer.playNext()
        assertTrue(playing(a))
        assertEquals(0, MusicPlayer.currentQueueIndex)
        MusicPlayer.playMode = PlayMode.SEQUENCE
        // Under SEQUENCE, the failure stops on index 1 and shows the stop notice.
        MusicPlayer.playNext()
        assertTrue(runUntil { DynamicIslandHost.currentMessage == "获取播放链接失败，已停止 (╥﹏╥)" })
        assertEquals(1, MusicPlayer.currentQueueIndex)
        assertEquals(false, MusicPlayer.isPlaying)
    }

    @Test
    fun embeddedLyricLineFollowsThePosition() {
        val song = track("lyric", 600)
        runBlocking { embedMetadataToAudioFile(File(song.localPath), "lyric", "歌手", "", "[00:00.00]第一行\n[00:30.00]第二行", null) }
        MusicPlayer.playAll(listOf(song))
        // Waits for playback to reach the 00:30 line.
        assertTrue(runUntil { MusicPlayer.currentLyric == "第二行" })
        MusicPlayer.pause()
        MusicPlayer.seekTo(10_000)
        // Seeking back to 10 s returns the lyric to the first line.
        assertTrue(runUntil { MusicPlayer.currentLyric == "第一行" })
    }
}
