/*
 * Drives MainActivity's full player under Robolectric, with Stubs standing in for the network
 * services. Each test launches the app through start, which can also sign in. It then fills
 * MusicPlayer's queue with play, opens the player by tapping the mini player's cover, and taps
 * labelled controls. It waits on MusicPlayer's state, on DynamicIslandHost's message or on text in
 * the semantics tree. MusicPlayer is a singleton whose queue, track, mode and quality outlive a
 * test, so tearDown resets them after destroying the activity.
 */
package xmkj.ciyuanximusic.ciyuanximeng.play

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import java.io.File
import java.net.URL
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer.PlayMode
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatApi
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.toTrackInfo
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import xmkj.ciyuanximusic.ciyuanximeng.util.embedMetadataToAudioFile
import kotlin.math.abs

/** The full player (PlayScreen), opened from the mini player's cover, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class PlayScreenTest {
    /**
     * Holds the launched activity so tearDown can take it through pause, stop and destroy; it
     * stays null if a test fails before launching, which the safe calls in tearDown allow.
     */
    private var app: ActivityController<MainActivity>? = null
    private val context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        MusicPlayer.release() // the hour-long track would play on into the next test
        Ui.idle()
        // Clears the bit-rate list the quality test sets, so later tests get a play URL for every
        // quality again.
        System.clearProperty("stubs.noUrl")
        // Puts MusicPlayer's shared state back to REPEAT_ALL and STANDARD, so each test starts
        // from the same defaults whatever the previous one changed.
        MusicPlayer.playQueue = emptyList()
        MusicPlayer.currentTrack = null
        MusicPlayer.playMode = PlayMode.REPEAT_ALL
        MusicPlayer.currentQuality = MusicSourceService.Quality.STANDARD
        MusicPlayer.applyMasterEffectMode(MusicSourceService.Quality.STANDARD)
        // Hides any notice still up, since toast only compares the current message and would
        // otherwise pass on a leftover with the same text.
        DynamicIslandHost.hide()
    }

    /** Launches the app, signed in as a new account when [signIn]; answers that account's ciyuanxi id. */
    private fun start(signIn: Boolean = false): String {
        Stubs.start()
        // UserSession is initialised before Accounts.signIn uses it; tests that stay signed out
        // ignore the returned id.
        val cid = if (signIn) UserSession.init(context).let { Accounts.signIn().getString("ciyuanxi_id") } else ""
        app = Ui.launch()
        return cid
    }

    // an hour, so it does not end while a test runs: Robolectric's AudioTrack takes the audio at once
    private fun local(name: String, lrc: String? = null) = MusicPlayer.TrackInfo(name, "歌手", "", "h-$name", 3600, "i-$name",
        Ui.wav(context.cacheDir, name, 3600).path.also { p -> lrc?.let { runBlocking { embedMetadataToAudioFile(File(p), name, "歌手", "", it, null) } } })

    /**
     * single() throws unless the stubbed WY search returns exactly one song, so each keyword must
     * name exactly one catalogue entry.
     */
    private fun catalogue(keyword: String) =
        runBlocking { MusicSourceService.searchMusic(keyword, type = MusicSourceService.SourceType.WY).list.single().toTrackInfo() }

    /**
     * Replaces the whole queue and starts index 0. It then waits until that track is current and
     * ExoPlayer reports a positive duration, meaning the media is prepared and a fraction seek has
     * a length to act on.
     */
    private fun play(vararg tracks: MusicPlayer.TrackInfo) {
        MusicPlayer.playQueue = tracks.toList()
        MusicPlayer.playTrackFromQueue(0)
        Ui.waitUntil { MusicPlayer.currentTrack == tracks[0] && MusicPlayer._exoPlayer!!.duration > 0 }
    }

    /**
     * True for any node exposing a click action, whether or not it carries text.
     */
    private fun clickable(n: SemanticsNode) = n.config.getOrNull(SemanticsActions.OnClick) != null

    /** Taps the mini player's cover: the clickable left of the playing title. */
    private fun openPlayer() {
        // the bar comes after the page, whose Home hot words may name the same song
        fun bar() = Ui.nodes().lastOrNull { MusicPlayer.currentTrack!!.name in Ui.textOf(it) }
        // Waits until the bar's node has a non-zero height, i.e. the mini player has been laid
        // out.
        Ui.waitUntil { (bar()?.boundsInWindow?.height ?: 0f) > 0 }
        Ui.idle(30) // the bar's enter animation
        val title = bar()!!.boundsInWindow
        // Finds the cover by position: the first clickable node whose right edge is at or left of
        // the title's left edge and whose centre is within 60 px vertically, so on the title's
        // row.
        Ui.clickNode(Ui.nodes().first { clickable(it) && it.boundsInWindow.right <= title.left && abs(it.boundsInWindow.center.y - title.center.y) < 60 })
        // The queue button exists only in the full player, so its text shows the player opened.
        Ui.waitFor("播放队列")
        Ui.idle(30)
    }

    /**
     * Invokes the first node with a SetProgress action, the progress slider, with a 0 to 1
     * fraction; 0.5 on an hour-long local track is 30 minutes.
     */
    private fun seekTo(fraction: Float) {
        Ui.nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }.config[SemanticsActions.SetProgress].action!!.invoke(fraction)
        Ui.idle()
    }

    /**
     * Requires both the model's current message and the rendered text, so a notice set but not
     * drawn does not pass.
     */
    private fun toast(text: String) = Ui.waitUntil { DynamicIslandHost.currentMessage == text && Ui.has(text) }

    @Test
    fun coverOpensThePlayerWhoseControlsActOnPlayback() {
        start()
        val a = local("第一首"); val b = local("第二首")
        MusicPlayer.playMode = PlayMode.SEQUENCE
        play(a, b)
        openPlayer()
        Ui.click("下一首")
        Ui.waitUntil { MusicPlayer.currentTrack == b && MusicPlayer.isPlaying }
        Ui.click("上一首")
        Ui.waitUntil { MusicPlayer.currentTrack == a && "暂停" in Ui.texts() }
        Ui.click("暂停")
        Ui.waitUntil { !MusicPlayer.isPlaying && "播放" in Ui.texts() }
        seekTo(0.5f)
        // Half of the 3600 s track is 1_800_000 ms; the check accepts anything within a minute of
        // that.
        Ui.waitUntil { abs(MusicPlayer._exoPlayer!!.currentPosition - 1_800_000) < 60_000 }
    }

    @Test
    fun playModeCyclesAndShowsItsNotice() {
        start()
        MusicPlayer.playMode = PlayMode.SEQUENCE
        play(local("模式"))
        openPlayer()
        // Each pair is the label shown before a tap and the mode that tap must select. Four taps
        // go SEQUENCE, REPEAT_ALL, REPEAT_ONE, SHUFFLE and back to SEQUENCE.
        for ((from, to) in listOf("顺序播放" to PlayMode.REPEAT_ALL, "列表循环" to PlayMode.REPEAT_ONE,
            "单曲循环" to PlayMode.SHUFFLE, "随机播放" to PlayMode.SEQUENCE)) {
            Ui.click(from)
            assertEquals(to, MusicPlayer.playMode)
            toast(toLabel(to))
        }
    }

    @Test
    fun queueOpensPlaysATappedRowAndMovesRows() {
        start()
        val (a, b, c) = listOf("甲", "乙", "丙").map { local(it) }
        MusicPlayer.playMode = PlayMode.REPEAT_ONE
        play(a, b, c)
        openPlayer()
        Ui.click("播放队列")
        // The sheet's title carries the row count, three here.
        Ui.waitFor("播放队列（3）")
        Ui.click("乙 - 歌手")
        // Tapping a row both plays it and closes the sheet.
        Ui.waitUntil { MusicPlayer.currentTrack == b && !Ui.has("播放队列（3）") }
        // drag 甲's handle down by two rows: 甲 goes last, 乙 stays the current track
        Ui.click("播放队列")
        // The first handle belongs to the first row, 甲.
        val handle = Ui.nodes().filter { Ui.textOf(it) == "拖动排序" }[0].boundsInWindow
        // The distance between two adjacent rows' centres, used as the drag step.
        val row = Ui.find("乙 - 歌手").boundsInWindow.center.y - Ui.find("甲 - 歌手").boundsInWindow.center.y
        val x = handle.center.x; val y = handle.center.y
        // The pointer moves in half-row steps to two rows below the start.
        Ui.touch(x to y, x to y + row / 2, x to y + row, x to y + row * 1.5f, x to y + row * 2)
        // After 甲 moves from first to last, 乙 sits at index 0, so the current index followed the
        // playing track rather than staying at 1.
        Ui.waitUntil { MusicPlayer.playQueue == listOf(b, c, a) && MusicPlayer.currentQueueIndex == 0 }
        // a row's menu (long press) moves it after the current track
        Ui.find("甲 - 歌手").let { var n: SemanticsNode? = it; while (n!!.config.getOrNull(SemanticsActions.OnLongClick) == null) n = n.parent; n }
            .config[SemanticsActions.OnLongClick].action!!.invoke()
        // Lets the long-press menu appear before tapping its item.
        Ui.idle()
        Ui.click("下一首播放")
        // From b, c, a with 乙 current at 0, 甲 moves to index 1, giving b, a, c.
        assertEquals(listOf(b, a, c), MusicPlayer.playQueue)
        toast("已添加到播放队列")
    }

    @Test
    fun qualitySwitchReloadsAtTheSamePositionOrToastsItsFailure() {
        start(signIn = true)
        val song = catalogue("纸飞机")
        MusicPlayer.playMode = PlayMode.SEQUENCE
        play(song)
        openPlayer()
        val seeks = mutableListOf<Pair<String, Long>>()
        // Records every seek with its item's URI and position, so the test can show that the new
        // URL was loaded and then sought to the old position.
        MusicPlayer._exoPlayer!!.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.mediaItem?.localConfiguration?.uri.toString() to new.positionMs
            }
        })
        // Paused, so the position stays at exactly 3000 ms for the comparison below.
        MusicPlayer.pause()
        MusicPlayer.seekTo(3_000)
        Ui.waitUntil { MusicPlayer._exoPlayer!!.currentPosition == 3_000L }
        val before = MusicPlayer.playUrl!!
        // Tapping the current quality's label opens the chooser, and the second tap picks 无损.
        Ui.click("高品质")
        Ui.click("无损")
        toast("已切换到 无损 音质~")
        val after = MusicPlayer.playUrl!!
        assertTrue("$before -> $after", before != after && after.endsWith("-999000.wav"))
        // The 无损 choice maps to Quality.HIGH.
        assertEquals(MusicSourceService.Quality.HIGH, MusicPlayer.currentQuality)
        assertTrue(seeks.toString(), seeks.contains(after to 3_000L))
        // a master mode keeps its loading overlay up until the result
        Ui.click("无损")
        Ui.click("次惜母带")
        // The loading overlay must show while the master quality loads.
        Ui.waitFor("正在加载次惜母带…")
        toast("已切换到 次惜母带 音质~")
        // It is gone once the result notice shows.
        assertFalse(Ui.has("正在加载"))
        assertEquals(MusicSourceService.Quality.CIYUANXI_MASTER, MusicPlayer.currentQuality)
        // the stand-in has no URL at these bit rates: the asked quality and the fallbacks fail
        System.setProperty("stubs.noUrl", "320000,999000,1999000")
        // Kept to show that a failed switch leaves the playing URL as it was.
        val master = MusicPlayer.playUrl
        Ui.click("次惜母带")
        Ui.click("高解析")
        toast("切换失败: 获取播放链接失败")
        assertEquals(master, MusicPlayer.playUrl)
    }

    @Test
    fun shareShowsTheStandInsLinkInTheShareSheet() {
        start()
        play(local("晚风"))
        openPlayer()
        Ui.click("分享")
        Ui.waitFor("邀请你来次元惜APP听《晚风》")
        // The share text is the invitation line followed by the link on the next line.
        val link = Ui.find("邀请你来次元惜APP听").let(Ui::textOf).substringAfter("\n")
        assertTrue(link, link.startsWith("http://share-api.example/s/"))
        assertTrue(URL(link).readText().contains("晚风"))
    }

    @Test
    fun recommendSendsASongCardToTheChannelAndOpensTheChatTabWhereTheCardPlaysIt() {
        val cid = start(signIn = true)
        val song = catalogue("星河入梦")
        play(song)
        openPlayer()
        Ui.click("推荐到频道")
        // Recommending closes the full player and shows the chat tab, where the card reads artist
        // · 点击播放.
        Ui.waitUntil { !app!!.get().showPlay && Ui.has("${song.artist} · 点击播放") }
        // The channel's newest message for this account must be the card just sent.
        val card = runBlocking { ChatApi.getMessages(cid).getOrThrow().second.last() }
        assertEquals("song_card", card.msgType)
        assertEquals(ChatApi.SongCardExtra(song.name, song.artist, song.coverUrl, song.hash, song.source, song.id, song.duration), card.extra)

        // Empties the player so that playing afterwards can only come from tapping the card.
        MusicPlayer.pause()
        MusicPlayer.playQueue = emptyList()
        MusicPlayer.currentTrack = null
        Ui.click("${song.artist} · 点击播放")
        // Tapping the card plays the song by hash and reopens the full player; it gets a longer
        // wait than the default.
        Ui.waitUntil(30) { MusicPlayer.currentTrack?.hash == song.hash && app!!.get().showPlay }
    }

    @Test
    fun theTopBarLyricLineFollowsPlayback() {
        start()
        MusicPlayer.playMode = PlayMode.REPEAT_ONE
        // Lines start at 0, 10 and 50 minutes into the 60-minute track.
        play(local("有歌词", "[00:00.00]第一行\n[10:00.00]第二行\n[50:00.00]第三行"))
        openPlayer()
        // Text whose bottom lies above this line, 40 px below the back button, counts as the top
        // bar.
        val topBar = Ui.find("返回").boundsInWindow.bottom + 40
        fun topLine(text: String) = Ui.nodes().any { Ui.textOf(it) == text && it.boundsInWindow.bottom < topBar }
        // 0.2 of 60 minutes is 12 minutes, past 10:00, so the second line is current; 0.85 is 51
        // minutes, past 50:00, so the third.
        seekTo(0.2f)
        Ui.waitUntil { topLine("第二行") }
        seekTo(0.85f)
        Ui.waitUntil { topLine("第三行") }
        // The first line is still on the page, only no longer in the top bar.
        assertTrue(Ui.has("第一行"))
    }

    @Test
    fun downloadAndExportOpenTheirPages() {
        start()
        play(local("页面"))
        // Both buttons lead to the 歌曲下载 page and close the player, so the player is reopened for
        // each.
        for (button in listOf("下载", "母带导出")) {
            openPlayer()
            Ui.click(button)
            Ui.waitUntil { !app!!.get().showPlay && Ui.has("歌曲下载") }
            // The queue button is gone, so the full player has closed.
            assertFalse(Ui.has("播放队列"))
        }
    }
}
