/*
 * Tests the playlist pages reached from the Me tab against Stubs: local and cloud playlist detail,
 * play all, removal, favourites, settings, deletion, link import and recent plays. newInstall
 * starts Stubs, initialises the managers, deletes every local playlist and clears recent plays.
 * Tests seed playlists directly through LocalPlaylistManager and PlaylistApi, and only then launch
 * with start, which also opens the Me tab. A track observer, registered when JUnit builds the test
 * instance, records each new track name into played, so tests can compare the real play order.
 * tearDown removes that observer and resets play mode, queue and session. stack reads the
 * navigation state out of the Compose slot table to push or pop pages directly.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.platform.ViewRootForTest
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.ScreenTarget
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.PlaylistApi
import xmkj.ciyuanximusic.ciyuanximeng.util.RecentPlayManager
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** Playlists opened from the Me tab: their songs, play all, remove, favourite, settings, import; recent plays. */
@RunWith(RobolectricTestRunner::class)
class PlaylistScreensTest {
    private var app: ActivityController<MainActivity>? = null
    private val context get() = RuntimeEnvironment.getApplication()
    private val played = mutableListOf<String>()
    /**
     * Appends a name only when it differs from the last one, so repeated callbacks for the same
     * track count once; null tracks are skipped.
     */
    private val observer = MusicPlayer.addTrackObserver { t -> t?.name?.let { if (played.lastOrNull() != it) played += it } }

    @Before
    fun newInstall() {
        Stubs.start()
        UserSession.init(context)
        LocalPlaylistManager.init(context)
        // Deletes every local playlist so only the ones this test creates are listed.
        LocalPlaylistManager.getAllPlaylists().forEach { LocalPlaylistManager.deletePlaylist(it.id) }
        RecentPlayManager.clear(context)
        MusicPlayer.setSourceEnabled(true)
    }

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        Ui.idle()
        MusicPlayer.removeTrackObserver(observer)
        MusicPlayer.pause()
        // Several tests switch to SEQUENCE; REPEAT_ALL is restored for the next test.
        MusicPlayer.playMode = MusicPlayer.PlayMode.REPEAT_ALL
        MusicPlayer.playQueue = emptyList()
        MusicPlayer.currentTrack = null
        if (UserSession.isLoggedIn) UserSession.logout()
    }

    /**
     * Search by artist; tests take the first one or two results.
     */
    private fun songs(artist: String) = runBlocking { MusicSourceService.searchMusic(artist, type = MusicSourceService.SourceType.KG).list }

    private fun local(name: String, vararg songs: MusicSourceService.Song): String {
        // Two playlists created in the same millisecond would share an id.
        Thread.sleep(2) // local ids are the creation millisecond
        // Returns the new id after adding each song, in argument order.
        return LocalPlaylistManager.createPlaylist(name, "", "").also { id -> songs.forEach { LocalPlaylistManager.addSongToPlaylist(id, LocalPlaylistManager.toLocalSong(it)) } }
    }

    private fun cloud(name: String, songs: List<MusicSourceService.Song>) = runBlocking {
        // Needs a signed-in session. Returns the new playlist id; getOrThrow fails the test on any
        // server error.
        PlaylistApi.createPlaylist(UserSession.ciyuanxiId, name, "", "", "").getOrThrow().also { PlaylistApi.batchAddSongsToPlaylist(UserSession.ciyuanxiId, it, songs).getOrThrow() }
    }

    /**
     * Song names in the order the server keeps them.
     */
    private fun cloudSongs(pid: Long) = runBlocking { PlaylistApi.getPlaylistDetail(UserSession.ciyuanxiId, pid, false).getOrThrow().songs.map { it.songName } }

    private fun start() { app = Ui.launch(); Ui.click("我的") }

    private fun open(name: String) {
        Ui.waitFor(name)
        Ui.click(name)
        // Play all appears only once the detail page has loaded.
        Ui.waitFor("播放全部")
    }

    /**
     * Only nodes whose whole text equals text, not nodes that merely contain it.
     */
    private fun exact(text: String) = Ui.nodes().filter { Ui.textOf(it) == text }

    private fun toast(text: String) = Ui.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * Solid 32×32 image; the file name depends on the colour, so the same colour rewrites the same
     * file.
     */
    private fun png(rgb: Int) = File(context.cacheDir, "cover$rgb.png").also {
        ImageIO.write(BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 32) for (y in 0 until 32) setRGB(x, y, rgb) }, "png", it)
    }

    /** The shell's navigation stack, for a page no entry leads to. */
    @Suppress("UNCHECKED_CAST")
    private fun stack(): MutableState<List<ScreenTarget>> {
        fun compose(v: View): View? = if (v is ViewRootForTest) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        // Same slot-table search as in MyPageTest: the Compose host's original composition, then
        // the first MutableState whose list starts with a ScreenTarget.
        val wrapped = compose(app!!.get().window.decorView)!!.getTag(androidx.compose.ui.R.id.wrapped_composition_tag)
        fun find(g: CompositionGroup): Any? = g.data.firstOrNull { ((it as? MutableState<*>)?.value as? List<*>)?.firstOrNull() is ScreenTarget }
            ?: g.compositionGroups.firstNotNullOfOrNull(::find)
        return (field(field(wrapped, "original"), "slotTable") as CompositionData).compositionGroups.firstNotNullOf(::find) as MutableState<List<ScreenTarget>>
    }

    @Test
    fun aLocalAndACloudPlaylistOpenWithTheirSongsAndPlayAllPlaysThemInOrder() {
        val (a, b) = songs("林夕月")
        // Added as b then a, so play all must follow the playlist's order rather than the search
        // order.
        local("雨夜漫步", b, a)
        Accounts.signIn()
        cloud("午后咖啡", songs("白鹿鸣"))
        start()
        open("午后咖啡")
        Ui.waitUntil { Ui.has("纸飞机") && Ui.has("青石巷") && Ui.has("云端歌单 · 共 2 首") }
        Ui.click("返回")
        open("雨夜漫步")
        Ui.waitUntil { Ui.has("风吹过的街") && Ui.has("星河入梦") && Ui.has("本地歌单 · 共 2 首") }
        // SEQUENCE stops after the last song, so played holds exactly the two names.
        MusicPlayer.playMode = MusicPlayer.PlayMode.SEQUENCE
        Ui.click("播放全部")
        Ui.waitUntil { played == listOf("风吹过的街", "星河入梦") }
        assertEquals(listOf("风吹过的街", "星河入梦"), MusicPlayer.playQueue.map { it.name })
    }

    @Test
    fun removingASongTakesItOutOfTheLocalAndTheCloudPlaylist() {
        val (a, b) = songs("林夕月")
        val id = local("书桌旁", a, b)
        Accounts.signIn()
        val pid = cloud("周末清单", listOf(a, b))
        start()
        for ((name, gone) in listOf("书桌旁" to "风吹过的街", "周末清单" to "星河入梦")) {
            open(name)
            Ui.waitFor(gone)
            // The local list's second row and the cloud list's first row are removed; both rows
            // hold the same two songs in the same order.
            Ui.clickNode(exact("移除")[if (gone == "星河入梦") 0 else 1])
            Ui.waitUntil { !Ui.has(gone) && Ui.has("共 1 首") }
            Ui.click("返回")
        }
        assertEquals(listOf("星河入梦"), LocalPlaylistManager.getPlaylist(id)!!.songs.map { it.name })
        assertEquals(listOf("风吹过的街"), cloudSongs(pid))
    }

    @Test
    fun theFavouriteToggleAddsAndRemovesASongFromTheFavouritePlaylist() {
        Accounts.signIn()
        cloud("慢慢听", songs("苏晚"))
        start()
        open("慢慢听")
        // Each song row has a favourite button; tapping the second must leave exactly one row
        // marked.
        Ui.waitUntil { exact("喜欢").size == 2 }
        Ui.clickNode(exact("喜欢")[1])
        Ui.waitUntil { exact("取消喜欢").size == 1 }
        val fav = runBlocking { PlaylistApi.getOrCreateFavoritePlaylist(UserSession.ciyuanxiId).getOrThrow() }
        assertEquals(listOf("雨落长安"), cloudSongs(fav))
        Ui.clickNode(exact("取消喜欢")[0])
        Ui.waitUntil { exact("喜欢").size == 2 }
        // Un-favouriting must empty the favourite playlist on the server.
        assertEquals(emptyList<String>(), cloudSongs(fav))
    }

    @Test
    fun settingsRenameDescribeAndCoverAPlaylistWhichShowsThemAfterwards() {
        local("旧书签", *songs("林夕月").toTypedArray())
        Accounts.signIn()
        val pid = cloud("旧唱片", songs("白鹿鸣"))
        start()
        for ((old, new) in listOf("旧书签" to "新书签", "旧唱片" to "新唱片")) {
            open(old)
            Ui.click("歌单设置")
            Ui.waitFor("保存修改")
            // Field 0 takes the name and field 1 the description; the cover comes from the picker
            // result.
            Ui.type(new, 0)
            Ui.type("$new 的简介", 1)
            Ui.click("更换封面")
            val pick = shadowOf(app!!.get()).nextStartedActivityForResult
            shadowOf(app!!.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(0x3366FF))))
            Ui.waitFor("歌单封面")
            Ui.click("保存修改")
            toast("保存成功")
            // After saving, the detail page must show the new name, description and cover, and the
            // old name must be gone.
            Ui.waitUntil { Ui.has("播放全部") && Ui.has(new) && Ui.has("$new 的简介") && Ui.has("歌单封面") && !Ui.has(old) }
            Ui.click("返回")
            Ui.waitFor(new)
        }
        val detail = runBlocking { PlaylistApi.getPlaylistDetail(UserSession.ciyuanxiId, pid, false).getOrThrow().playlist }
        assertEquals("新唱片 的简介", detail.description)
        // The server serves exactly the picked cover bytes.
        assertArrayEquals(png(0x3366FF).readBytes(), URL(detail.coverUrl).readBytes())
    }

    @Test
    fun settingsRefuseAnInvalidIdAndALoggedOutSave() {
        Accounts.signIn()
        cloud("夜航信号", emptyList())
        start()
        // Pushes a settings page with the id abc, which no entry could open, so saving must be
        // refused.
        stack().value += ScreenTarget.PlaylistSettings("abc", true, "无效歌单")
        Ui.waitFor("保存修改")
        Ui.click("保存修改")
        toast("歌单ID无效")
        Ui.click("返回")
        open("夜航信号")
        Ui.click("歌单设置")
        Ui.waitFor("保存修改")
        // Logs out while the page is open; the save is then refused and the page stays.
        UserSession.logout()
        Ui.click("保存修改")
        toast("请先登录")
        assertTrue(Ui.has("保存修改"))
    }

    @Test
    fun deletingAPlaylistReturnsTwoPagesToTheMeTab() {
        Accounts.signIn()
        val pid = cloud("过期歌单", emptyList())
        start()
        open("过期歌单")
        Ui.click("歌单设置")
        Ui.click("删除歌单")
        Ui.waitFor("此操作不可撤销")
        // The last 删除 node is the confirmation dialog's button.
        Ui.clickNode(exact("删除").last())
        toast("歌单已删除")
        Ui.waitUntil { Ui.has("我的歌单") && !Ui.has("过期歌单") }
        // Deleting pops both the settings and the detail page, leaving only the root.
        assertEquals(1, stack().value.size)
        // The server must no longer find the playlist.
        assertTrue(runBlocking { PlaylistApi.getPlaylistDetail(UserSession.ciyuanxiId, pid, false) }.isFailure)
    }

    @Test
    fun aPlaylistLinkIsPreviewedAndImportedIntoANewCloudPlaylistThatOpens() {
        Accounts.signIn()
        start()
        Ui.click("导入歌单")
        Ui.type("https://www.kugou.com/yy/special/single/546001.html")
        Ui.click("解析链接")
        Ui.waitUntil { listOf("深夜电台", "星河入梦", "晚风信笺", "月光小夜曲", "雨落长安").all(Ui::has) }
        Ui.click("导入为云端歌单")
        // A new playlist has nothing to collide with: 4 added, 0 duplicates.
        Ui.waitFor("已完成 4 / 4 首（新增 4，重复 0）")
        Ui.click("查看歌单")
        Ui.waitUntil { Ui.has("云端歌单 · 共 4 首") && Ui.has("雨落长安") && Ui.has("歌单封面") }
    }

    @Test
    fun aBadLinkShowsTheErrorAndAGoodOneImportsIntoTheLocalOrCloudTargetPlaylist() {
        val first = songs("林夕月")[0]
        local("台灯下", first)
        Accounts.signIn()
        cloud("云上书房", listOf(first))
        start()
        for ((name, kind) in listOf("台灯下" to "本地", "云上书房" to "云端")) {
            open(name)
            Ui.click("歌单设置")
            Ui.click("导入外部歌单")
            Ui.waitFor("解析链接")
            // Only on the local pass: an unresolvable playlist id and an unsupported host each
            // show their own error.
            if (kind == "本地") for ((link, error) in listOf("https://www.kugou.com/yy/special/single/999.html" to "歌单解析失败，请检查链接",
                    "https://example.com/playlist/1" to "暂不支持该链接，请粘贴酷狗歌单链接")) {
                Ui.type(link)
                Ui.click("解析链接")
                Ui.waitFor(error)
            }
            // The mobile share form of the link is accepted too.
            Ui.type("https://m.kugou.com/share/zlist.html?specialid=546001&uid=1")
            Ui.click("解析链接")
            Ui.waitFor("导入到「$name」")
            Ui.click("导入到「$name」")
            // Each target already holds the first search result, which also appears in the
            // imported list: 3 added, 1 duplicate, 4 in total.
            Ui.waitFor("已完成 4 / 4 首（新增 3，重复 1）")
            Ui.click("查看歌单")
            Ui.waitUntil { Ui.has("${kind}歌单 · 共 4 首") && Ui.has("月光小夜曲") }
            // Trims the stack back to its root before the next playlist.
            stack().value = stack().value.take(1)
        }
    }

    @Test
    fun recentPlaysListWhatWasPlayedPlayARowQueueOneNextAndClear() {
        val (a, b) = songs("林夕月")
        local("车窗外", a, b)
        start()
        open("车窗外")
        MusicPlayer.playMode = MusicPlayer.PlayMode.SEQUENCE
        Ui.click("播放全部")
        // Waits until both songs have played in order, playback has stopped at the end of the
        // queue and two recent records exist.
        Ui.waitUntil { played == listOf("星河入梦", "风吹过的街") && !MusicPlayer.isPlaying && RecentPlayManager.getAll(context).size == 2 }
        Ui.click("返回")
        Ui.click("最近播放")
        Ui.waitFor("共 2 首歌曲")
        // The second record's time, in the same MM-dd HH:mm format and default zone, must appear
        // on the page.
        val time = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(Date(RecentPlayManager.getAll(context)[1].playedAt))
        assertTrue(Ui.has("风吹过的街") && Ui.has("星河入梦") && Ui.has(time))
        Ui.clickNode(exact("下一首播放")[1])
        // The second row holds 星河入梦; queueing it next inserts it after the current 风吹过的街, which
        // ends the queue, giving three entries.
        assertEquals(listOf("星河入梦", "风吹过的街", "星河入梦"), MusicPlayer.playQueue.map { it.name })
        played.clear()
        Ui.click("风吹过的街")
        // Tapping a row plays that song.
        Ui.waitUntil { played.firstOrNull() == "风吹过的街" }
        Ui.click("清空")
        // The last 清空 node is the confirmation dialog's button.
        Ui.clickNode(exact("清空").last())
        Ui.waitFor("还没有播放记录呢~")
        assertEquals(0, RecentPlayManager.getAll(context).size)
    }
}
