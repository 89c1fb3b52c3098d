package xmkj.ciyuanximusic.ciyuanximeng.util

import android.os.Looper
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.SourceType

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MusicSourceServiceTest {
    @Before
    fun startStandIns() = Stubs.start()

    /**
     * Blocks the test thread until the suspend search returns, keeps only its list and leaves the
     * other search parameters at their defaults.
     */
    private fun search(keyword: String, type: SourceType) = runBlocking { MusicSourceService.searchMusic(keyword, type = type).list }

    /** A WAV, or an MP3 frame (the stand-in's 128k files), as a source's file server sends it. */
    private fun isAudio(url: String) = URL(url).openStream().use { String(it.readNBytes(12), Charsets.ISO_8859_1) }.let { it.startsWith("RIFF") && it.endsWith("WAVE") || it.startsWith("\u00FF\u00FB") }

    @Test
    fun searchFindsTheMatchingSongsOnEverySource() {
        // Loops over availableSources, so any source added there is checked too; every assertion
        // message carries type.name so that a failure names the source.
        for (type in MusicSourceService.availableSources) {
            val found = search("林夕月", type)
            // The lists are compared in order, so the two songs must come back in exactly this
            // order.
            assertEquals(type.name, listOf("星河入梦", "风吹过的街"), found.map { it.name })
            assertTrue(type.name, found.all { it.artist == "林夕月" && it.album == "夜航" && it.source == type.tag && it.hash.isNotEmpty() })
            assertEquals(type.name, listOf("纸飞机"), search("纸飞机", type).map { it.name })
            // An unknown keyword must give an empty list, not null or an exception.
            assertEquals(type.name, emptyList<String>(), search("不存在的歌", type).map { it.name })
        }
    }

    @Test
    fun aFoundSongPlaysAtEveryQualityOnEverySource() = runBlocking {
        for (type in MusicSourceService.availableSources) {
            // single() fails on zero or on several hits, so the keyword must match exactly one
            // song on each source.
            val song = search("纸飞机", type).single()
            for (quality in MusicSourceService.getSupportedQualities()) {
                // All three hashes are passed so that each quality can choose its own; a null url
                // fails the check before isAudio opens a connection, because && stops early.
                val url = MusicSourceService.getPlayUrl(song.id, song.hash, song.hqHash, song.sqHash, quality, type)
                assertTrue("$type $quality $url", url != null && isAudio(url))
            }
        }
    }

    @Test
    fun aFoundSongsLyricsLoadOnEverySource() = runBlocking {
        for (type in MusicSourceService.availableSources) {
            val song = search("青石巷", type).single()
            // The !! makes a null lyric result fail the test at once; the duration is passed as
            // formatDuration's text form of song.duration.
            val lyric = MusicSourceService.getLyric(song.name, song.hash, MusicSourceService.formatDuration(song.duration), type, song.id)!!.lyric
            assertEquals(type.name, listOf("青石巷 - 白鹿鸣", "雨打湿了青石", "巷口的伞是蓝色", "脚步声慢慢走远"), lyric.map { it.text })
            // The times are in milliseconds, with one line every two seconds, starting from 0.
            assertEquals(type.name, listOf(0L, 2000L, 4000L, 6000L), lyric.map { it.time })
        }
    }

    @Test
    fun aFoundSongPlaysInThePlayerAndTheLyricFollowsThePosition() {
        // with(MusicSourceService) brings its toTrackInfo extension into scope for the found song.
        val track = with(MusicSourceService) { search("青石巷", SourceType.TX).single().toTrackInfo() }
        // Polls for up to 5 seconds of wall time. Each round idles ExoPlayer's playback looper, if
        // a player exists, advances the main looper by 20 ms and sleeps 5 ms. It returns the last
        // check, so a timeout gives false.
        fun runUntil(done: () -> Boolean): Boolean {
            val end = System.currentTimeMillis() + 5000
            while (System.currentTimeMillis() < end && !done()) {
                MusicPlayer._exoPlayer?.let { shadowOf(it.playbackLooper).idle() }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                Thread.sleep(5)
            }
            return done()
        }
        // Both flags are set before init, so the player starts with them already in place.
        MusicPlayer.hasSyncedCloudQuality = true
        MusicPlayer.setSourceEnabled(true)
        MusicPlayer.init(RuntimeEnvironment.getApplication())
        try {
            MusicPlayer.playMode = MusicPlayer.PlayMode.REPEAT_ONE
            MusicPlayer.playQueue = listOf(track)
            MusicPlayer.playTrackFromQueue(0)
            assertTrue(runUntil { MusicPlayer.currentTrack == track && MusicPlayer.isPlaying && MusicPlayer._exoPlayer!!.duration == 8000L })
            MusicPlayer.pause()
            // Pausing first keeps the position at 4500, which falls between the lines at 4000 and
            // 6000; the current lyric should therefore be the one starting at 4000 ms.
            MusicPlayer.seekTo(4500)
            assertTrue(MusicPlayer.currentLyric, runUntil { MusicPlayer.currentLyric == "巷口的伞是蓝色" })
        } finally {
            // MusicPlayer is an object whose state outlives this test, so the player, queue and
            // current track are cleared even when an assertion fails.
            MusicPlayer.release()
            MusicPlayer.playQueue = emptyList()
            MusicPlayer.currentTrack = null
        }
    }

    @Test
    fun hotWordsAndSuggestionsComeFromTheSource() = runBlocking {
        // Only the first three hot words are checked, and in order.
        assertEquals(listOf("星河入梦", "林夕月", "纸飞机"), MusicSourceService.getHotSearch().take(3))
        val tips = MusicSourceService.getSearchTips("星")
        // containsAll ignores both the order and any extra tips.
        assertTrue(tips.toString(), tips.containsAll(listOf("星河入梦", "许星辰", "星光码头")))
    }

    @Test
    fun leaderboardsOpenWithTheirSongs() = runBlocking {
        val kg = MusicSourceService.getLeaderboards(SourceType.KG)
        // KG groups its boards under two titled categories, whereas KW returns a single group
        // holding all three boards.
        assertEquals(listOf("官方榜" to listOf("新歌榜", "飙升榜"), "曲风榜" to listOf("民谣榜")), kg.map { c -> c.title to c.boards.map { it.title } })
        val kw = MusicSourceService.getLeaderboards(SourceType.KW).single().boards
        assertEquals(listOf("新歌榜", "飙升榜", "民谣榜"), kw.map { it.title })
        // kg[1].boards[0] and kw[2] are both the 民谣榜 board, so the same detail is expected from
        // both sources.
        for ((type, board) in listOf(SourceType.KG to kg[1].boards[0], SourceType.KW to kw[2])) {
            val detail = MusicSourceService.getBoardDetail(board.id, type)!!
            assertEquals("民谣榜", detail.info.title)
            assertEquals(listOf("青石巷", "雨落长安", "故乡的云朵", "星光码头"), detail.songs.map { it.name })
            assertEquals(listOf("白鹿鸣", "苏晚", "叶知秋", "许星辰"), detail.songs.map { it.artist })
        }
    }

    @Test
    fun kgPlaylistsOfATagOpenWithTheirSongs() = runBlocking {
        val tag = MusicSourceService.getPlaylistTags(SourceType.KG).first()
        val lists = MusicSourceService.getPlaylistsByTag(tag.id, type = SourceType.KG)
        // Each playlist under the first tag should report a total of 4.
        assertEquals(listOf("深夜电台" to 4, "通勤路上" to 4, "一个人的旅行" to 4), lists.map { it.name to it.total })
        val detail = MusicSourceService.getPlaylistDetail(lists[1].id, SourceType.KG)!!
        assertEquals("阿舟", detail.info.author)
        assertEquals(listOf("纸飞机", "追光者之歌", "海边的夏天", "风吹过的街"), detail.songs.map { it.name })
        // Here the duration is in seconds (8), while the player above reports 8000 ms.
        assertTrue(detail.songs.all { it.hash.isNotEmpty() && it.duration == 8 })
    }

    @Test
    fun aSourceSwitchedOffInTheStatusServiceIsSkipped() = runBlocking {
        val song = search("纸飞机", SourceType.KW).single()
        // Backend.sourceStatus reads this property, so kw is reported as off and all other sources
        // stay on.
        System.setProperty("stubs.sourcesOff", "kw")
        try {
            // The status map is fetched after the property is set, so the searches below run under
            // the new status.
            val status = MusicSourceService.getSourceStatusMap()
            assertEquals(false, status["kw"])
            assertEquals(true, status["kg"])
            assertEquals(emptyList<String>(), search("纸飞机", SourceType.KW).map { it.name })
            // A song found while kw was on gets no play URL once kw is switched off.
            assertNull(MusicSourceService.getPlayUrl(song.id, song.hash, type = SourceType.KW))
        } finally {
            System.clearProperty("stubs.sourcesOff")
            // The status is fetched again after the property is cleared, so later tests see kw as
            // on.
            MusicSourceService.getSourceStatusMap()
        }
    }
}
