/*
 * Drives the app's launch and main shell end to end under Robolectric. Each test starts
 * MainActivity through Ui.launch, with or without an intent, then acts through Ui's semantics
 * helpers and checks both the screen and the shared MusicPlayer object. The app field holds the
 * running controller so that stop and tearDown can take it through pause, stop and destroy.
 * tearDown also clears the version-status property and resets MusicPlayer's queue and current
 * track, because that object keeps them from one test to the next. Playback tests build their
 * tracks from silent 600-second WAV files, so a track does not end while a test runs.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.StartupPlaySettings
import kotlin.math.abs

/** The start and the shell: CiyuanxiApp and MainActivity under Robolectric, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The controller of the activity now running, or null. start sets it and stop clears it, so a
     * test that launches twice must stop in between.
     */
    private var app: ActivityController<MainActivity>? = null
    private val tabs = listOf("首页", "聊天", "听歌排行榜", "我的")
    /**
     * The text each tab shows once it is opened; the first test waits for it after clicking that
     * tab.
     */
    private val tabShows = mapOf("首页" to "搜索歌曲…", "聊天" to "去登录", "听歌排行榜" to "登录后即可查看听歌排行", "我的" to "点击登录")

    private fun start(intent: Intent? = null) = Ui.launch(intent).also { app = it }

    private fun stop() {
        // Lifecycle order is pause, stop, destroy. The safe calls make this do nothing when
        // nothing is running, so tearDown can follow a test that already stopped.
        app?.pause()?.stop()?.destroy()
        app = null
        Ui.idle()
    }

    @After
    fun tearDown() {
        stop()
        System.clearProperty("stubs.versionStatus")
        // MusicPlayer is an object, so its queue and track would otherwise carry into the next
        // test.
        MusicPlayer.playQueue = emptyList()
        MusicPlayer.currentTrack = null
    }

    // long enough not to end while a test runs: Robolectric's AudioTrack takes the audio at once
    private fun track(name: String) = MusicPlayer.TrackInfo(name, "歌手", "", "h-$name", 600, "i-$name",
        Ui.wav(RuntimeEnvironment.getApplication().cacheDir, name, 600).path)

    /**
     * Throws if no player has been made yet, so it is called only after playback has started.
     */
    private fun positionMs() = MusicPlayer._exoPlayer!!.currentPosition

    // the chat tab offers login, or its input once signed in
    private fun chatShown() = Ui.has("去登录") || Ui.has("发送")

    @Test
    fun loadingGivesWayToTheShellAndEachTabShows() {
        start()
        tabs.forEach { assertTrue(it, Ui.has(it)) }
        // Reverse order makes the loop end back on 首页.
        for (tab in tabs.reversed()) {
            Ui.click(tab)
            Ui.waitFor(tabShows[tab] ?: "$tab\n敬请期待")
        }
    }

    @Test
    fun landscapeShowsTheSideRailInsteadOfTheBottomBar() {
        // Set before start so the activity is first created in landscape.
        RuntimeEnvironment.setQualifiers("+land")
        start()
        val bounds = tabs.map { Ui.find(it).boundsInWindow }
        // A vertical rail: each tab lies wholly below the previous one, and their left edges
        // differ by less than 2 px.
        assertTrue(bounds.zipWithNext().all { (a, b) -> b.top > a.bottom && abs(a.left - b.left) < 2 })
    }

    @Test
    fun turningThePhoneKeepsTheSongPlayingAndTheTabOpenWhileTheLayoutFollows() {
        start()
        MusicPlayer.playQueue = listOf(track("转屏"))
        MusicPlayer.playMode = MusicPlayer.PlayMode.REPEAT_ONE
        MusicPlayer.playTrackFromQueue(0)
        Ui.waitUntil { MusicPlayer.isPlaying }
        Ui.click("我的")
        Ui.waitFor("点击登录")
        val activity = app!!.get()
        val player = MusicPlayer._exoPlayer // kept, not released and made anew: the song goes on from where it was
        for (turn in listOf("+land", "+port")) {
            RuntimeEnvironment.setQualifiers(turn)
            app!!.configurationChange()
            Ui.idle()
            val bounds = tabs.map { Ui.find(it).boundsInWindow }
            // The arguments are message, expected, actual: tabs are stacked vertically in
            // landscape and not in portrait.
            assertEquals(turn, turn == "+land", bounds.zipWithNext().all { (a, b) -> b.top > a.bottom }) // the side rail in landscape
        }
        // The same instance after both turns shows the activity took the changes without being
        // recreated.
        assertSame(activity, app!!.get())
        assertSame(player, MusicPlayer._exoPlayer)
        assertTrue(Ui.has("点击登录"))
        Ui.waitUntil { MusicPlayer.isPlaying && MusicPlayer.currentTrack?.name == "转屏" }
    }

    @Test
    fun miniPlayerShowsTheTrackAndActsOnThePlayer() {
        start()
        val a = track("第一首"); val b = track("第二首")
        MusicPlayer.playQueue = listOf(a, b)
        MusicPlayer.playMode = MusicPlayer.PlayMode.REPEAT_ONE // stays on the first track while the test looks
        MusicPlayer.playTrackFromQueue(0)
        // A non-zero height means the bar has been laid out, so its bounds can be used.
        Ui.waitUntil { MusicPlayer.isPlaying && Ui.has("第一首") && Ui.find("第一首").boundsInWindow.height > 0 }
        Ui.idle(30) // the bar's enter animation
        val title = Ui.find("第一首").boundsInWindow
        // Takes the clickable nodes right of the title whose centres lie within 60 px of its row,
        // sorted left to right. The first two are play/pause and next; if there are fewer than
        // two, the destructuring throws.
        val (playPause, next) = Ui.nodes().filter {
            it.config.getOrNull(SemanticsActions.OnClick) != null &&
                it.boundsInWindow.left > title.right && abs(it.boundsInWindow.center.y - title.center.y) < 60
        }.sortedBy { it.boundsInWindow.left }
        Ui.clickNode(playPause)
        // Paused with a known duration, so a tap on the bar maps to a position in the 600 s track.
        Ui.waitUntil { !MusicPlayer.isPlaying && MusicPlayer._exoPlayer!!.duration > 0 }
        // the seek bar is the strip above the row: a tap at a quarter seeks to a quarter, a drag follows the finger
        val barY = playPause.boundsInWindow.top - 15 * RuntimeEnvironment.getApplication().resources.displayMetrics.density
        val width = app!!.get().window.decorView.width.toFloat()
        Ui.touch(width / 4 to barY)
        // A quarter of 600 000 ms is 150 000 ms, with 15 s allowed either way.
        Ui.waitUntil { abs(positionMs() - 150_000) < 15_000 }
        // Goes down at a tenth of the width, moves through half and releases at three quarters:
        // 3/4 × 600 000 = 450 000 ms.
        Ui.touch(width / 10 to barY, width / 2 to barY, width * 3 / 4 to barY)
        Ui.waitUntil { abs(positionMs() - 450_000) < 15_000 }
        Ui.clickNode(playPause)
        Ui.waitUntil { MusicPlayer.isPlaying }
        // Switched to SEQUENCE before pressing next, so the move to track b is what the test
        // expects.
        MusicPlayer.playMode = MusicPlayer.PlayMode.SEQUENCE
        Ui.clickNode(next)
        Ui.waitUntil { MusicPlayer.currentTrack == b && Ui.has("第二首") }
    }

    @Test
    fun songLinkReplacesTheQueueWithThatSong() {
        MusicPlayer.playQueue = listOf(track("旧歌"))
        start(Intent(Intent.ACTION_VIEW, Uri.parse("ciyuanxiyy://song?id=30120101&hash=27645CB2666B2B6B84DB2BDB49E39976&name=星河入梦&artist=林夕月&duration=8")))
        // Checked right after start, so the link must have replaced the earlier queue during
        // launch.
        assertEquals(listOf("星河入梦"), MusicPlayer.playQueue.map { it.name })
        Ui.waitUntil { MusicPlayer.currentTrack?.name == "星河入梦" && app!!.get().showPlay }
    }

    @Test
    fun notificationIntentsOpenTheChatTabAndTheRoom() {
        start(Intent().putExtra("OPEN_CHAT", true))
        Ui.waitUntil { chatShown() }
        // A fresh launch, so the second intent is the one the activity starts with.
        stop()
        start(Intent().putExtra("RETURN_TO_ROOM", true).putExtra("ROOM_ID", "1001"))
        Ui.waitFor("房间已被关闭")
        Ui.waitUntil { !MusicPlayer.isInRoom }
    }

    @Test
    fun queueTrackAndPositionComeBackAfterARestart() {
        start()
        val a = track("上次"); val b = track("下一首")
        MusicPlayer.playQueue = listOf(a, b)
        MusicPlayer.playMode = MusicPlayer.PlayMode.REPEAT_ONE
        MusicPlayer.playTrackFromQueue(0)
        Ui.waitUntil { MusicPlayer.isPlaying }
        MusicPlayer.pause()
        // Seeks while paused, so the position stays at 30 s for the restart to restore.
        MusicPlayer.seekTo(30_000)
        Ui.waitUntil { positionMs() == 30_000L }
        stop()
        StartupPlaySettings.setEnabled(RuntimeEnvironment.getApplication(), false) // restored paused
        // a new process starts with an empty player
        MusicPlayer.playQueue = emptyList()
        MusicPlayer.currentTrack = null
        start()
        // The player was emptied above, so track a and the 30 s position can only come from what
        // the first run left behind.
        Ui.waitUntil { MusicPlayer.currentTrack == a && positionMs() == 30_000L }
        assertEquals(listOf(a, b), MusicPlayer.playQueue)
        assertEquals(MusicPlayer.PlayMode.REPEAT_ONE, MusicPlayer.playMode)
        assertTrue(Ui.has("上次"))
    }

    @Test
    fun eachVersionStatusShowsItsOverlay() {
        // Close is expected only for the plain update status.
        val close = "\u5173\u95ED"
        val updateNow = "\u7acb\u5373\u66f4\u65b0"
        for ((status, shown) in listOf("disabled" to "\u9009\u62E9\u5176\u4ED6\u8F6F\u4EF6",
            "group_update" to "1234567890", "force_update" to updateNow, "update" to updateNow)) {
            System.setProperty("stubs.versionStatus", status)
            start()
            Ui.waitFor(shown)
            // Only the update status offers close.
            assertEquals(status, status == "update", Ui.has(close))
            if (status == "update") {
                Ui.click(close)
                assertFalse(Ui.has(updateNow))
            }
            stop()
        }
        System.setProperty("stubs.versionStatus", "normal")
        start()
        assertFalse(Ui.has(updateNow))
    }
}
