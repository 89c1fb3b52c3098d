/*
 * Drives MainActivity under Robolectric against the Stubs server to check downloads of the playing
 * track, master exports and the voucher usage page. freshDevice starts Stubs, signs out and
 * deletes every task that DownloadManagerUtil and MasterExportManager hold, because those managers
 * keep tasks across tests. tearDown repeats that cleanup, turns the artist and lyric switches back
 * on and destroys the activity. openFromPlayer is the shared entry point: it launches the app,
 * plays one searched song and opens the download or export sheet from the full player. download
 * and exported then wait on the managers' task lists rather than on the screen.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.app.Activity
import android.content.Intent
import android.provider.DocumentsContract
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.audio.mp3.MP3File
import org.jaudiotagger.tag.FieldKey
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.DownloadManagerUtil
import xmkj.ciyuanximusic.ciyuanximeng.util.DownloadManagerUtil.DownloadStatus
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterExportManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterExportManager.ExportStatus
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterQuotaManager
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.toTrackInfo
import xmkj.ciyuanximusic.ciyuanximeng.util.StatsReporter
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** Downloads and master exports of the playing track (DownloadManagerScreen) and the quota page, against stubs/. */
@RunWith(RobolectricTestRunner::class)
class DownloadManagerScreenTest {
    /**
     * Stays null when a test never launches the app, so the safe calls in tearDown skip the
     * lifecycle steps.
     */
    private var app: ActivityController<MainActivity>? = null
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Int arithmetic before the Long multiply: 8 * 1000 = 8000, 8000 / 36 = 222 whole frames (the
     * fraction is dropped), 222 * 144 = 31968 bytes of audio without tags.
     */
    private val mp3Bytes = 8 * 1000 / 36 * 144L // the stand-in's 128k file of an 8 s song: 36 ms frames of 144 bytes

    /** A new user's device: signed out (a session's cloud settings turn on listen-and-download), no tasks kept in memory. */
    @Before
    fun freshDevice() {
        Stubs.start()
        UserSession.init(context)
        if (UserSession.isLoggedIn) UserSession.logout()
        MusicPlayer.setSourceEnabled(true) // as a fresh start has it (logout turns the sources off)
        // Tasks left by an earlier test would break the single() and singleOrNull() checks that
        // every test relies on.
        tasksGone()
    }

    private fun tasksGone() {
        // Reads tasks.value once and deletes each id in that list.
        DownloadManagerUtil.tasks.value.forEach { DownloadManagerUtil.deleteDownload(context, it.id) }
        MasterExportManager.tasks.value.forEach { MasterExportManager.deleteExport(it.id) }
    }

    @After
    fun tearDown() {
        // A test that fails while the slow or down mode is set must not leave that mode on for the
        // next test.
        System.clearProperty("stubs.audio")
        tasksGone()
        // The first test turns both switches off; turning them back on keeps the other tests' tags
        // complete.
        DownloadManagerUtil.setIncludeArtist(context, true)
        DownloadManagerUtil.setIncludeLyric(context, true)
        // Steps the activity through pause, stop and destroy, in that order.
        app?.pause()?.stop()?.destroy()
        MusicPlayer.release()
        Ui.idle()
        MusicPlayer.playQueue = emptyList()
        MusicPlayer.currentTrack = null
        // Hides a message such as the no-voucher notice so it does not carry into the next test's
        // checks.
        DynamicIslandHost.hide()
    }

    /** Signs in a new account that has spent [spent] vouchers (one deduction each, as exports make them). */
    private fun signIn(spent: Int = 0, each: Int = 1) {
        Accounts.signIn()
        // One deduction per repeat. spent = 21, each = 1 gives 21 records named 歌0 to 歌20. spent =
        // 100, each = 100 gives a single record of 100.
        repeat(spent / each) { i ->
            StatsReporter.reportQuotaDeduct("master_export", "歌$i", "歌手", "次惜母带", each)
            // Assumes a new account starts with 100 vouchers. Waiting after each deduction keeps
            // the records in order. For example, i = 4 with each = 1 waits for 95.
            Ui.waitUntil { UserSession.masterQuota == 100 - (i + 1) * each }
        }
    }

    /** Starts the app, plays a catalogue song from the stand-in and taps [button] in the full player. */
    private fun openFromPlayer(button: String): MusicPlayer.TrackInfo {
        app = Ui.launch()
        // single() fails the test unless the search returns exactly one song.
        val song = runBlocking { MusicSourceService.searchMusic("星河入梦", type = MusicSourceService.SourceType.WY).list.single().toTrackInfo() }
        MusicPlayer.playQueue = listOf(song)
        MusicPlayer.playTrackFromQueue(0)
        fun bar() = Ui.nodes().lastOrNull { song.name in Ui.textOf(it) } // after Home, whose hot words may name it
        // The bar must be laid out with a positive height before its bounds can be used to find
        // the button beside it.
        Ui.waitUntil { MusicPlayer.currentTrack == song && (bar()?.boundsInWindow?.height ?: 0f) > 0 }
        Ui.idle(30)
        val title = bar()!!.boundsInWindow
        // Takes the first clickable node that lies fully left of the title and whose centre is
        // within 60 of the title's centre row. The wait for 播放队列 confirms that this opened the
        // full player.
        Ui.clickNode(Ui.nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null &&
            it.boundsInWindow.right <= title.left && abs(it.boundsInWindow.center.y - title.center.y) < 60 })
        Ui.waitFor("播放队列")
        Ui.idle(30)
        Ui.click(button)
        // Each sheet is recognised by its own action button.
        Ui.waitFor(if (button == "下载") "下载当前歌曲" else "导出母带")
        return song
    }

    private fun download(status: DownloadStatus = DownloadStatus.COMPLETED): DownloadManagerUtil.DownloadTask {
        Ui.click("下载当前歌曲")
        // singleOrNull is null when there are two tasks, so this wait also requires that exactly
        // one task exists.
        Ui.waitUntil(20) { DownloadManagerUtil.tasks.value.singleOrNull()?.status == status }
        return DownloadManagerUtil.tasks.value.single()
    }

    /**
     * Waits longer than a download does, because an export renders the whole track.
     */
    private fun exported() = Ui.waitUntil(30) { MasterExportManager.tasks.value.singleOrNull()?.status == ExportStatus.COMPLETED }

    @Test
    fun downloadingThePlayingTrackEmbedsTitleArtistLyricsAndCoverAsTheSwitchesSay() {
        val song = openFromPlayer("下载")
        // Low quality is the 128 variant, matching the _128 file name used in the other tests.
        Ui.click("低音质")
        val tag = AudioFileIO.read(File(download().filePath!!)).tag
        assertEquals(song.name, tag.getFirst(FieldKey.TITLE))
        assertEquals(song.artist, tag.getFirst(FieldKey.ARTIST))
        assertTrue(tag.getFirst(FieldKey.LYRICS).contains("夜色漫过窗台"))
        assertTrue(tag.firstArtwork.binaryData.isNotEmpty())
        Ui.waitFor("已完成")
        Ui.click("删除")
        // The switches are changed after the delete, so the second download is written without
        // artist and lyrics. The title and cover stay.
        DownloadManagerUtil.setIncludeArtist(context, false)
        DownloadManagerUtil.setIncludeLyric(context, false)
        val bare = AudioFileIO.read(File(download().filePath!!)).tag
        assertEquals(song.name, bare.getFirst(FieldKey.TITLE))
        // Concatenating the two fields checks in one assert that both are empty.
        assertEquals("", bare.getFirst(FieldKey.ARTIST) + bare.getFirst(FieldKey.LYRICS))
        assertTrue(bare.firstArtwork.binaryData.isNotEmpty())
    }

    @Test
    fun pauseResumeCancelRetryDeleteAndClearCompletedActOnDownloads() {
        openFromPlayer("下载")
        Ui.click("低音质")
        val file = File(DownloadManagerUtil.getDownloadDir(context), "星河入梦 - 林夕月_128.mp3")
        // Slow streaming lets the pause land while the file is only partly written.
        System.setProperty("stubs.audio", "slow")
        Ui.click("下载当前歌曲")
        Ui.waitUntil { file.length() > 0 }
        Ui.click("暂停")
        Ui.waitFor("已暂停")
        // Resuming must grow the same file past this length, so the download continues rather than
        // restarting elsewhere.
        val paused = file.length()
        Ui.click("继续")
        Ui.waitUntil { file.length() > paused }
        Ui.click("取消")
        // Cancelling removes the task but leaves a partial file between 1 and 31967 bytes long.
        Ui.waitUntil { DownloadManagerUtil.tasks.value.isEmpty() && file.length() in 1 until mp3Bytes }
        // In this mode the server answers 503, so the new task must end FAILED and show the status
        // code.
        System.setProperty("stubs.audio", "down")
        download(DownloadStatus.FAILED)
        Ui.waitFor("HTTP 503")
        System.clearProperty("stubs.audio")
        Ui.click("重试")
        Ui.waitUntil { DownloadManagerUtil.tasks.value.single().status == DownloadStatus.COMPLETED }
        // the new task after the cancel started over: the audio is there once, after the tag
        assertEquals(mp3Bytes, file.length() - (AudioFileIO.read(file) as MP3File).mP3AudioHeader.mp3StartByte)
        Ui.click("删除")
        assertFalse(file.exists())
        download()
        // Clearing completed entries removes the task from the list but not the file on disk.
        Ui.click("清空已完成")
        assertTrue(DownloadManagerUtil.tasks.value.isEmpty() && file.exists())
        // download() waits for COMPLETED, so writing over an existing tagged file must succeed.
        download() // again, over the finished and tagged file
    }

    @Test
    fun aPickedFolderReceivesTheDownloadUntilTheDefaultIsRestored() {
        // Set before the provider is built, because its file lookups resolve against this folder.
        FolderProvider.dir = File(context.filesDir, "选定目录").apply { mkdirs() }
        val folder = Robolectric.buildContentProvider(FolderProvider::class.java).create("stubs.folders").get()
        val tree = DocumentsContract.buildTreeDocumentUri("stubs.folders", "root")
        val name = "星河入梦 - 林夕月_128.mp3"
        // The app writes the picked folder's document through this URI; the registered supplier
        // sends those bytes to the real file.
        shadowOf(context.contentResolver).registerOutputStreamSupplier(DocumentsContract.buildDocumentUriUsingTree(tree, "root/$name")) {
            folder.file("root/$name").outputStream()
        }
        openFromPlayer("下载")
        Ui.click("更改目录")
        val activity = app!!.get()
        // Answers the folder picker with the tree URI as if the user had chosen it.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        Ui.waitFor("下载目录：选定目录 (自定义目录)")
        Ui.click("低音质")
        download()
        // With a picked folder, the task's path is a content URI of that provider instead of a
        // file path.
        Ui.waitUntil { DownloadManagerUtil.tasks.value.single().filePath!!.startsWith("content://stubs.folders/") }
        // Greater than the bare audio size because the tags are written in front of it.
        assertTrue(folder.file("root/$name").length() > mp3Bytes)
        Ui.click("恢复默认目录")
        Ui.waitFor("下载目录：应用私有目录")
    }

    @Test
    fun aMasterExportRendersAWavShowsItsProgressTakesOneVoucherAndCanBeCancelledRetriedAndDeleted() {
        // No deductions, so the account starts with 100 vouchers.
        signIn()
        openFromPlayer("母带导出")
        Ui.waitFor("母带下载券：100 张")
        Ui.click("导出母带")
        exported()
        Ui.waitFor("已完成 · 100%")
        val out = File(MasterExportManager.tasks.value.single().outputPath!!)
        // Little-endian, as RIFF requires; offset 24 of the 44-byte WAV header holds the sample
        // rate.
        val header = ByteBuffer.wrap(out.readBytes(), 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(out.readBytes(), 0, 4))
        assertEquals(8000, header.getInt(24)) // the stand-in's sample rate, as decoded
        // The voucher is taken only once the export has finished.
        Ui.waitFor("母带下载券：99 张")
        Ui.click("删除")
        assertFalse(out.exists())
        // Slow streaming keeps the export in progress long enough to cancel it.
        System.setProperty("stubs.audio", "slow")
        Ui.click("导出母带")
        Ui.waitFor("下载中")
        Ui.click("取消")
        Ui.waitFor("已取消")
        System.clearProperty("stubs.audio")
        Ui.click("重试")
        exported()
        // From 99 to 98: the cancelled attempt and its retry together used one voucher.
        Ui.waitFor("母带下载券：98 张")
    }

    @Test
    fun withNoVoucherLeftTheExportIsRefused() {
        // A single deduction of 100 leaves 0.
        signIn(spent = 100, each = 100)
        openFromPlayer("母带导出")
        Ui.click("导出母带")
        Ui.waitUntil { DynamicIslandHost.currentMessage == "母带下载券不足" }
        // The refusal must not create a task.
        assertTrue(MasterExportManager.tasks.value.isEmpty())
    }

    @Test
    fun theQuotaPageShowsTheBalanceAndTheStandInsUsageRecordsAPageAtATime() {
        // 21 deductions leave 79 vouchers.
        signIn(spent = 21)
        app = Ui.launch()
        Ui.click("我的")
        Ui.click("母带下载券")
        Ui.waitFor("79 张")
        Ui.waitFor("歌20 - 歌手")
        // Newest first, and only the current page is held: 20 records, 歌20 to 歌1, so 歌0 falls on
        // page 2.
        assertEquals((20 downTo 1).map { "歌$it" }, MasterQuotaManager.usageRecords.map { it.songName })
        Ui.click("下一页")
        Ui.waitFor("歌0 - 歌手")
        // Page 2 is the last one, so it has no next-page button.
        assertTrue(Ui.has("第 2 页") && !Ui.has("歌20 - 歌手") && !Ui.has("下一页"))
        Ui.click("上一页")
        Ui.waitFor("歌20 - 歌手")
    }
}
