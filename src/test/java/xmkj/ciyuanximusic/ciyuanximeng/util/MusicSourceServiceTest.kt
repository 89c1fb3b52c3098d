package xmkj.ciyuanximusic.ciyuanximeng.util

import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.SourceType

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MusicSourceServiceTest {
    @Before
    fun startStandIns() = Stubs.start()

    private fun search(keyword: String, type: SourceType) = runBlocking { MusicSourceService.searchMusic(keyword, type = type).list }

    private fun isWav(url: String) = URL(url).openStream().use { String(it.readNBytes(12), Charsets.ISO_8859_1) }.let { it.startsWith("RIFF") && it.endsWith("WAVE") }

    @Test
    fun searchFindsTheMatchingSongsOnEverySource() {
        for (type in MusicSourceService.availableSources) {
            val found = search("林夕月", type)
            assertEquals(type.name, listOf("星河入梦", "风吹过的街"), found.map { it.name })
            assertTrue(type.name, found.all { it.artist == "林夕月" && it.album == "夜航" && it.source == type.tag && it.hash.isNotEmpty() })
            assertEquals(type.name, listOf("纸飞机"), search("纸飞机", type).map { it.name })
            assertEquals(type.name, emptyList<String>(), search("不存在的歌", type).map { it.name })
        }
    }

    @Test
    fun aFoundSongPlaysAtEveryQualityOnEverySource() = runBlocking {
        for (type in MusicSourceService.availableSources) {
            val song = search("纸飞机", type).single()
            for (quality in MusicSourceService.getSupportedQualities()) {
                val url = MusicSourceService.getPlayUrl(song.id, song.hash, song.hqHash, song.sqHash, quality, type)
                assertTrue("$type $quality $url", url != null && isWav(url))
            }
        }
    }

    @Test
    fun aFoundSongsLyricsLoadOnEverySource() = runBlocking {
        for (type in MusicSourceService.availableSources) {
            val song = search("青石巷", type).single()
            val lyric = MusicSourceService.getLyric(song.name, song.hash, MusicSourceService.formatDuration(song.duration), type, song.id)!!.lyric
            assertEquals(type.name, listOf("青石巷 - 白鹿鸣", "雨打湿了青石", "巷口的伞是蓝色", "脚步声慢慢走远"), lyric.map { it.text })
            assertEquals(type.name, listOf(0L, 2000L, 4000L, 6000L), lyric.map { it.time })
        }
    }

    @Test
    fun hotWordsAndSuggestionsComeFromTheSource() = runBlocking {
        assertEquals(listOf("星河入梦", "林夕月", "纸飞机"), MusicSourceService.getHotSearch().take(3))
        val tips = MusicSourceService.getSearchTips("星")
        assertTrue(tips.toString(), tips.containsAll(listOf("星河入梦", "许星辰", "星光码头")))
    }

    @Test
    fun leaderboardsOpenWithTheirSongs() = runBlocking {
        val kg = MusicSourceService.getLeaderboards(SourceType.KG)
        assertEquals(listOf("官方榜" to listOf("新歌榜", "飙升榜"), "曲风榜" to listOf("民谣榜")), kg.map { c -> c.title to c.boards.map { it.title } })
        val kw = MusicSourceService.getLeaderboards(SourceType.KW).single().boards
        assertEquals(listOf("新歌榜", "飙升榜", "民谣榜"), kw.map { it.title })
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
        assertEquals(listOf("深夜电台" to 4, "通勤路上" to 4, "一个人的旅行" to 4), lists.map { it.name to it.total })
        val detail = MusicSourceService.getPlaylistDetail(lists[1].id, SourceType.KG)!!
        assertEquals("阿舟", detail.info.author)
        assertEquals(listOf("纸飞机", "追光者之歌", "海边的夏天", "风吹过的街"), detail.songs.map { it.name })
        assertTrue(detail.songs.all { it.hash.isNotEmpty() && it.duration == 8 })
    }

    @Test
    fun aSourceSwitchedOffInTheStatusServiceIsSkipped() = runBlocking {
        val song = search("纸飞机", SourceType.KW).single()
        System.setProperty("stubs.sourcesOff", "kw")
        try {
            val status = MusicSourceService.getSourceStatusMap()
            assertEquals(false, status["kw"])
            assertEquals(true, status["kg"])
            assertEquals(emptyList<String>(), search("纸飞机", SourceType.KW).map { it.name })
            assertNull(MusicSourceService.getPlayUrl(song.id, song.hash, type = SourceType.KW))
        } finally {
            System.clearProperty("stubs.sourcesOff")
            MusicSourceService.getSourceStatusMap()
        }
    }
}
