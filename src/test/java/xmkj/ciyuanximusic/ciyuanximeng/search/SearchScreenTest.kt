/*
 * Robolectric UI tests that drive the search page of MainActivity through the Ui helper. Each test
 * opens search from the home field, types and submits keywords, then waits on result rows,
 * suggestions, history, the hot board, local files, playback or playlist sheets. Result rows are
 * recognised by their "  ·  source" suffix, so checks on switching source count rows per source.
 * The system property stubs.slow delays one host in the Stubs backend, which lets a test send a
 * second search before the first answers and check that the late answer is dropped. State lives in
 * singletons such as MusicPlayer, SearchBoardSettings and UserSession, so the Before and After
 * methods reset it around each test.
 */
package xmkj.ciyuanximusic.ciyuanximeng.search

import android.os.Environment
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi
import xmkj.ciyuanximusic.ciyuanximeng.util.SearchBoardSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.SearchHistoryManager
import xmkj.ciyuanximusic.ciyuanximeng.util.SearchUiState
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import java.io.File

/** The search page opened from the start: results by source and page, suggestions, history, hot board, local music, playing, playlists. */
@RunWith(RobolectricTestRunner::class)
class SearchScreenTest {
    /**
     * Set by openSearch, or directly by tests that must prepare state after launch. The null-safe
     * chain in tearDown skips tests that never launched.
     */
    private var app: ActivityController<MainActivity>? = null
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun newProcess() = MusicPlayer.setSourceEnabled(true) // as a new install starts; a sign-out in another test turns it off

    @After
    fun tearDown() {
        // The activity is torn down and idled before the singletons are reset, so the reset comes
        // after its pending work has run.
        app?.pause()?.stop()?.destroy()
        Ui.idle()
        // The board setting is persisted. theHotBoardShowsWhenItsSettingIsOn turns it off and
        // could stop before turning it back on.
        SearchBoardSettings.setEnabled(context, true)
        // Only the cloud playlist test signs in; logging out is skipped when no session exists.
        if (UserSession.isLoggedIn) UserSession.logout()
        MusicPlayer.setSourceEnabled(true)
        // Queue and current track are process-wide in MusicPlayer and are set by the playback and
        // multi-select tests.
        MusicPlayer.playQueue = emptyList()
        MusicPlayer.currentTrack = null
    }

    private fun openSearch() {
        // Reuses a running activity, so back() followed by openSearch() re-enters search in the
        // same process. The history test depends on this.
        if (app == null) app = Ui.launch()
        Ui.click("搜索歌曲…")
        Ui.waitUntil { Ui.has("酷狗") && !Ui.has("搜索歌曲…") } // Home (with the lobby's search field) has left
    }

    private fun back() {
        Ui.click("返回")
        // The source tab 酷狗 shows only on the search page, so its absence means the page has
        // closed.
        Ui.waitUntil { !Ui.has("酷狗") }
    }

    /**
     * Matches the whole text, so a node that only contains the text, such as 搜索历史, is never
     * picked.
     */
    private fun exact(text: String) = Ui.nodes().first { Ui.textOf(it) == text }

    /**
     * Does not wait for results; callers wait on rows() or on a title.
     */
    private fun search(keyword: String) {
        Ui.type(keyword)
        Ui.clickNode(exact("搜索"))
    }

    /**
     * Rows read "singer  ·  source", so the suffix selects one source's rows. For example, 林夕月
     * gives two 酷狗 rows, so size is 2.
     */
    private fun rows(source: String) = Ui.texts().filter { it.endsWith("  ·  $source") }

    @Test
    fun searchingListsTheChosenSourcesMatchesAndSwitchingSourceSearchesAgain() {
        openSearch()
        search("林夕月")
        Ui.waitUntil { rows("酷狗").size == 2 }
        assertTrue(Ui.has("星河入梦") && Ui.has("风吹过的街") && !Ui.has("纸飞机"))
        Ui.click("酷我")
        Ui.waitUntil { rows("酷我").size == 2 && rows("酷狗").isEmpty() }
        // With 酷狗's search host delayed, its request is still pending when 酷我 is tapped again. The
        // finally block clears the property so later tests are not slowed.
        System.setProperty("stubs.slow", "songsearch.kugou.com")
        try {
            Ui.click("酷狗")
            Ui.click("酷我") // before 酷狗 answers: its late answer is dropped
            // Waits long enough for the delayed 酷狗 reply to arrive; the rows must still be 酷我's
            // alone.
            Thread.sleep(2500)
            Ui.idle()
            assertTrue(rows("酷我").size == 2 && rows("酷狗").isEmpty())
        } finally { System.clearProperty("stubs.slow") }
    }

    @Test
    fun scrollingLoadsTheNextPageUntilTheEnd() {
        openSearch()
        System.setProperty("stubs.slow", "songsearch.kugou.com")
        search("回声") // 35 songs in the stand-in's catalogue, pages of 30
        Ui.type("林夕月") // edited while 回声 loads, not searched: the next page is still of 回声
        // Cleared once the first request is out, so later page requests answer promptly.
        System.clearProperty("stubs.slow")
        Ui.waitFor("回声 1")
        // The results list is the node offering ScrollToIndex. It is looked up on every poll
        // rather than held.
        val list = { Ui.nodes().first { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null } }
        Ui.waitUntil {
            // Each poll scrolls far past the end, which asks for the next page. With 35 songs and
            // pages of 30, the second page adds 5 and then 没有更多了 shows.
            list().config[SemanticsActions.ScrollBy].action!!(0f, 100_000f)
            Ui.has("没有更多了")
        }
        // The last of the 35 songs proves the second page was appended.
        assertTrue(Ui.has("回声 35"))
    }

    @Test
    fun aTappedSuggestionSearches() {
        openSearch()
        Ui.type("海边")
        Ui.waitFor("海边的夏天")
        Ui.click("海边的夏天")
        // The tapped suggestion is searched at once: exactly one 酷狗 row, by 陈一舟.
        Ui.waitUntil { rows("酷狗") == listOf("陈一舟  ·  酷狗") }
        // The text field is the node with a SetText action; its text shows the suggestion was
        // copied into it.
        assertEquals("海边的夏天", Ui.textOf(Ui.nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }))
    }

    @Test
    fun historyKeepsEachKeywordOnceNewestFirstAndClears() {
        openSearch()
        // 雨落长安 is searched twice, so history must move it to the front instead of listing it
        // twice.
        for (keyword in listOf("雨落长安", "海边的夏天", "雨落长安")) {
            search(keyword)
            Ui.waitUntil { rows("酷狗").isNotEmpty() }
        }
        // 清除 leaves the history itself in place, as the listing after reopening shows; 清空 is what
        // empties it.
        Ui.click("清除")
        Ui.waitFor("搜索历史")
        back()
        openSearch()
        Ui.waitFor("搜索历史")
        // Filtering to the two keywords keeps their on-screen order: newest first, each once.
        assertEquals(listOf("雨落长安", "海边的夏天"), Ui.texts().filter { it == "雨落长安" || it == "海边的夏天" })
        Ui.click("清空")
        assertFalse(Ui.has("搜索历史") || Ui.has("雨落长安"))
        // Checks the persisted history as well as the screen.
        assertEquals(emptyList<String>(), SearchHistoryManager.get(context))
    }

    @Test
    fun theHotBoardShowsWhenItsSettingIsOn() {
        SearchBoardSettings.setEnabled(context, false)
        openSearch()
        // Nothing is expected to appear, so a fixed idle stands in for a wait. The board would
        // have had time to show if the setting were ignored.
        Ui.idle(60)
        assertFalse(Ui.has("热搜榜") || Ui.has("猜你想搜"))
        back()
        SearchBoardSettings.setEnabled(context, true)
        openSearch()
        Ui.waitUntil { Ui.has("热搜榜") && Ui.has("猜你想搜") && Ui.has("追光者之歌") }
    }

    @Test
    fun localModeFindsAFileInTheMusicFolderOnceAudioMayBeRead() {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "次元惜").apply { mkdirs() }
        // A one-second WAV named "title - singer"; the row shows both parts separately.
        Ui.wav(dir, "晨光序曲 - 本地歌手", 1)
        // READ_MEDIA_AUDIO is granted before search opens, so local mode may read audio.
        shadowOf(context).grantPermissions(android.Manifest.permission.READ_MEDIA_AUDIO)
        openSearch()
        Ui.click("本地")
        search("晨光")
        Ui.waitFor("晨光序曲")
        assertTrue(Ui.has("本地歌手  ·  本地音乐"))
    }

    @Test
    fun aTappedResultPlaysAndPlayAllFillsTheQueue() {
        openSearch()
        search("林夕月")
        Ui.waitUntil { rows("酷狗").size == 2 }
        Ui.click("风吹过的街")
        Ui.waitUntil { MusicPlayer.currentTrack?.name == "风吹过的街" }
        Ui.click("播放全部")
        // 播放全部 replaces the queue with the results in list order and starts at the first, not at
        // the song already playing.
        Ui.waitUntil { MusicPlayer.playQueue.map { it.name } == listOf("星河入梦", "风吹过的街") && MusicPlayer.currentTrack?.name == "星河入梦" }
    }

    @Test
    fun aSongAddedToALocalAndToACloudPlaylistIsInThem() {
        // Only this test starts the Stubs backend and signs in, since a cloud playlist needs an
        // account.
        Stubs.start()
        UserSession.init(context)
        val cid = Accounts.signIn().getString("ciyuanxi_id")
        val cloudId = runBlocking { PlaylistApi.createPlaylist(cid, "云上搜藏", "", "", "") }.getOrThrow()
        app = Ui.launch()
        val localId = LocalPlaylistManager.createPlaylist("手机搜藏", "", "")
        openSearch()
        search("纸飞机")
        Ui.waitFor("白鹿鸣  ·  酷狗")
        Ui.click("添加到歌单")
        Ui.waitFor("云上搜藏")
        Ui.click("手机搜藏")
        // Waits both for the song in the local playlist and for the sheet to close.
        Ui.waitUntil { LocalPlaylistManager.getPlaylist(localId)!!.songs.map { it.name } == listOf("纸飞机") && !Ui.has("云上搜藏") }
        // Taps repeatedly until the cloud playlist shows, covering the time the previous sheet
        // takes to close.
        Ui.waitUntil { Ui.click("添加到歌单"); Ui.has("云上搜藏") } // once the closing sheet is gone
        Ui.click("云上搜藏")
        Ui.waitUntil { runBlocking { PlaylistApi.getPlaylistDetail(cid, cloudId, false) }.getOrThrow().songs.map { it.songName } == listOf("纸飞机") }
    }

    @Test
    fun multiSelectAddsTheChosenSongsAtOnceAndHidesTheMiniPlayer() {
        // A current track puts 旧歌 in the mini player, which multi-select must hide.
        MusicPlayer.currentTrack = MusicPlayer.TrackInfo("旧歌", "歌手", "", "h-旧歌", 600, "i-旧歌")
        app = Ui.launch()
        val id = LocalPlaylistManager.createPlaylist("收藏夹", "", "")
        openSearch()
        search("林夕月")
        Ui.waitUntil { rows("酷狗").size == 2 && Ui.has("旧歌") }
        Ui.click("多选")
        Ui.waitUntil { SearchUiState.isMultiSelectActionVisible && !Ui.has("旧歌") }
        // Selection persists between rounds. In the second round 星河入梦 is still selected, so one
        // song is added and one already exists, giving the second toast.
        for ((picked, toast) in listOf("星河入梦" to "已添加 1 首到「收藏夹」", "风吹过的街" to "已添加 1 首到「收藏夹」，1 首已存在或失败")) {
            Ui.click(picked)
            Ui.clickNode(exact("加入歌单"))
            Ui.waitFor("收藏夹")
            Ui.click("收藏夹")
            // Waits for the toast and until no node starting with 加入歌单（ shows.
            Ui.waitUntil { ShadowToast.getTextOfLatestToast() == toast && !Ui.has("加入歌单（") }
        }
        assertEquals(listOf("星河入梦", "风吹过的街"), LocalPlaylistManager.getPlaylist(id)!!.songs.map { it.name })
        // The multi-select button carries the selected count, 2 here; tapping it leaves
        // multi-select and brings the mini player back.
        Ui.click("多选(2)")
        Ui.waitUntil { !SearchUiState.isMultiSelectActionVisible && Ui.has("旧歌") }
    }
}
