/*
 * Robolectric UI tests for the settings page reached from the 我的 tab, and for the pages it opens.
 * Each test starts the Stubs backend and loads UserSession, launches MainActivity and opens
 * settings. It then scrolls rows into view with reveal and finds a row's switch by walking up from
 * its title to the nearest ancestor holding a toggleable node. Results are checked on screen, in
 * the local settings stores and singletons, and, for synced settings, through a signed
 * get_user_settings call to the backend. tearDown cancels the sleep timer, destroys the activity,
 * releases the player, resets its queue, track and quality, clears the version-status property and
 * logs out.
 */
package xmkj.ciyuanximusic.ciyuanximeng.settings

import android.app.AppOpsManager
import android.content.Intent
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.ApiLogger
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.BluetoothLyricSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.CacheManager
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatNotificationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.CrashHandler
import xmkj.ciyuanximusic.ciyuanximeng.util.DownloadManagerUtil
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.SourceType
import xmkj.ciyuanximusic.ciyuanximeng.util.PageAnimationSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.SearchBoardSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.SleepTimerManager
import xmkj.ciyuanximusic.ciyuanximeng.util.StartupPlaySettings
import xmkj.ciyuanximusic.ciyuanximeng.util.StreamCacheSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** Settings (from the Me tab) and the pages it opens: logs, crash logs, cache clean, legal, feedback. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private var app: ActivityController<MainActivity>? = null
    /**
     * Throws if read before a launch, since app is null until then.
     */
    private val activity get() = app!!.get()
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStandIns() {
        // Runs before each test, so the backend and session exist before any sign-in or launch.
        Stubs.start()
        UserSession.init(context)
    }

    @After
    fun tearDown() {
        // The sleep timer test may leave a timer running, so it is cancelled before the activity
        // and player go.
        SleepTimerManager.cancel()
        app?.pause()?.stop()?.destroy()
        MusicPlayer.release()
        Ui.idle()
        MusicPlayer.playQueue = emptyList()
        MusicPlayer.currentTrack = null
        // The default-quality test leaves HIGH set; STANDARD is restored for later tests.
        MusicPlayer.currentQuality = MusicSourceService.Quality.STANDARD
        // checkForUpdateAnswersPerVersionStatus sets this property, so later tests get no forced
        // status.
        System.clearProperty("stubs.versionStatus")
        UserSession.logout()
    }

    private fun openSettings() {
        Ui.click("我的")
        Ui.waitFor("设置")
        Ui.click("设置")
        // Waits for a settings row before returning, so callers act on a settled page.
        Ui.waitFor("默认播放音质")
    }

    private fun settings() {
        app = Ui.launch()
        openSettings()
    }

    /** Scrolls the settings list (down, then up) until [text] is on screen. */
    private fun reveal(text: String) {
        // Tries up to 25 scrolls of 300 px down, then up to 25 up, checking for the text before
        // each one. The scrollable node is looked up anew every step.
        for (step in listOf(300f, -300f)) repeat(25) {
            if (Ui.has(text)) return
            Ui.nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!(0f, step)
            // A short idle lets the list lay out the scrolled rows before the next check.
            Ui.idle(3)
        }
        // If the text never showed, Ui.find reports it.
        Ui.find(text)
    }

    /**
     * Depth-first search for the first node carrying a ToggleableState, starting with the node
     * itself; null when the subtree has none.
     */
    private fun SemanticsNode.toggle(): SemanticsNode? =
        if (config.getOrNull(SemanticsProperties.ToggleableState) != null) this else children.firstNotNullOfOrNull { it.toggle() }

    /** The switch in the row titled [title]. */
    private fun switchOf(title: String): SemanticsNode {
        reveal(title)
        // Walks from the title node up through its parents and takes the first ancestor whose
        // subtree holds a switch. This finds the switch in the title's own row, not one further
        // off.
        return generateSequence(Ui.nodes().first { Ui.textOf(it) == title }) { it.parent }.firstNotNullOf { it.toggle() }
    }

    private fun isOn(title: String) = switchOf(title).config[SemanticsProperties.ToggleableState] == ToggleableState.On

    /**
     * Matches by prefix because some toasts go on with variable text, such as a version number.
     */
    private fun toast(prefix: String) = Ui.waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith(prefix) == true }

    /**
     * Reads the account's settings straight from the backend with a signed request, bypassing the
     * app's screens; it throws if data is missing.
     */
    private fun cloud(cid: String) = runBlocking {
        AppApiService.postSigned("get_user_settings", JSONObject().put("ciyuanxi_id", cid).toString())
    }.getJSONObject("data")

    @Test
    fun everySwitchChangesItsStoreSurvivesARestartAndTheSyncedOnesReachTheStandIn() {
        val cid = Accounts.signIn().getString("ciyuanxi_id")
        app = Ui.launch()
        Ui.waitUntil { !StartupPlaySettings.isEnabled(context) } // the start pulls the account's settings (off in the cloud, on by default here)
        openSettings()
        // Maps each row title to its cloud field and a reader of the local store. The field is
        // null for 聊天新消息通知, which is only kept locally. linkedMapOf keeps the order in which
        // switches are clicked.
        val stores = linkedMapOf(
            "边听边下" to ("stream_cache_enabled" to { StreamCacheSettings.isEnabled(context) }),
            "启动播放" to ("startup_play_enabled" to { StartupPlaySettings.isEnabled(context) }),
            "车载蓝牙歌词" to ("bluetooth_lyric_enabled" to { BluetoothLyricSettings.isBluetoothLyricEnabled(context) }),
            "下载歌曲带歌词" to ("download_lyric_enabled" to { DownloadManagerUtil.includeLyric }),
            "下载歌曲带封面" to ("download_cover_enabled" to { DownloadManagerUtil.includeCover }),
            "下载歌曲带歌手信息" to ("download_artist_enabled" to { DownloadManagerUtil.includeArtist }),
            "页面动画" to ("page_animation_enabled" to { PageAnimationSettings.isEnabled(context) }),
            "聊天新消息通知" to (null to { ChatNotificationSettings.isEnabled(context) }),
            "显示搜索榜单" to ("search_board_enabled" to { SearchBoardSettings.isEnabled(context) }),
        )
        // Records each switch's starting state and checks the screen agrees with its store.
        val before = stores.mapValues { (title, store) -> isOn(title).also { assertEquals(title, store.second(), it) } }
        // All switches are flipped first and checked afterwards; each store must then hold the
        // opposite of its start.
        stores.keys.forEach { Ui.clickNode(switchOf(it)) }
        for ((title, store) in stores) {
            assertEquals(title, !before.getValue(title), store.second())
            // Cloud fields hold 1 for on and 0 for off, so a switch that started on must reach 0.
            store.first?.let { field -> Ui.waitUntil { cloud(cid).getInt(field) == if (before.getValue(title)) 0 else 1 } }
        }
        // background play asks the system for the battery exemption and follows it when the user is back
        Ui.clickNode(switchOf("后台播放"))
        // Tapping 后台播放 starts the battery-optimization exemption request instead of flipping the
        // switch.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).nextStartedActivity.action)
        // Grants the exemption in the shadow PowerManager, as if the user accepted. Pausing and
        // resuming makes the screen read it again.
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        app!!.pause().resume()
        Ui.idle()
        assertTrue(isOn("后台播放"))
        // A fresh activity is launched, so the final check reads every value back from storage.
        app!!.pause().stop().destroy()
        settings()
        stores.keys.forEach { assertEquals(it, !before.getValue(it), isOn(it)) }
    }

    @Test
    fun theDefaultQualityPickedIsTheQualityASongTappedInSearchPlaysAt() {
        val cid = Accounts.signIn().getString("ciyuanxi_id")
        settings()
        Ui.click("默认播放音质")
        Ui.click("无损")
        Ui.waitFor("当前：无损")
        // Picking 无损 stores "high" as the account's default_quality.
        Ui.waitUntil { cloud(cid).getString("default_quality") == "high" }
        Ui.click("←")
        Ui.click("首页")
        Ui.click("搜索歌曲…")
        Ui.click("网易")
        Ui.type("叶知秋")
        Ui.clickNode(Ui.nodes().first { Ui.textOf(it) == "搜索" })
        Ui.waitFor("故乡的云朵")
        // Clearing the log first leaves only the calls made by tapping the song.
        ApiLogger.clear()
        Ui.click("樱花落下时")
        Ui.waitUntil { MusicPlayer.playUrl?.endsWith("-999000.wav") == true } // 163's flac bit rate
        // the first URL asked for is the one it starts with (an 8 s track ends at once here and starts again)
        assertTrue(ApiLogger.getLogs().first { it.type == "播放链接(WY)" }.url.endsWith("br=999000"))
        // The tapped song plays at HIGH and is the queue's current item, not merely some result.
        assertEquals(MusicSourceService.Quality.HIGH, MusicPlayer.currentQuality)
        assertEquals("樱花落下时", MusicPlayer.playQueue[MusicPlayer.currentQueueIndex].name)
    }

    @Test
    fun theSleepTimerCountsDownAndPausesPlayback() {
        Accounts.signIn()
        shadowOf(context.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(context.packageName, true)
        settings()
        // A 3600-second local WAV, far longer than the 10-minute timer, so playback can only stop
        // because of the timer.
        MusicPlayer.playQueue = listOf(MusicPlayer.TrackInfo("夜曲", "歌手", "", "h-night", 3600, "i-night", Ui.wav(context.cacheDir, "night", 3600).path))
        MusicPlayer.playTrackFromQueue(0)
        Ui.waitUntil { MusicPlayer.isPlaying }
        Ui.click("定时关闭")
        Ui.click("10 分钟")
        Ui.waitFor("剩余 ")
        // Advancing the main looper four minutes brings the countdown from 10:00 to about 06:00.
        // The check accepts 05: or 06: for rounding, and prints every text on failure.
        ShadowLooper.idleMainLooper(4, TimeUnit.MINUTES)
        Ui.idle()
        assertTrue(Ui.texts().toString(), Ui.has("剩余 05:") || Ui.has("剩余 06:"))
        assertTrue(MusicPlayer.isPlaying)
        // Six more minutes reaches ten: playback pauses and the page shows 到时自动暂停播放.
        ShadowLooper.idleMainLooper(6, TimeUnit.MINUTES)
        Ui.waitUntil { !MusicPlayer.isPlaying && Ui.has("到时自动暂停播放") }
    }

    @Test
    fun aFullScanAsksForFileAccessThenCountsTheAudioFilesMadeForTheRun() {
        val dir = File(Environment.getExternalStorageDirectory(), "Music/扫描").apply { mkdirs() }
        // Two 4-second WAVs are songs. The 1-second one and the text file are not, so the scan
        // must count 2.
        Ui.wav(dir, "一", 4); Ui.wav(dir, "二", 4)
        Ui.wav(dir, "太短", 1) // under 50 KB: not a song
        File(dir, "说明.txt").writeText("不是音频")
        ShadowEnvironment.addExternalDir("sdcard") // the device's shared storage volume
        val appOps = shadowOf(context.getSystemService(AppOpsManager::class.java))
        // MODE_DEFAULT leaves all-files access ungranted, so the first scan tap asks for it
        // through 去授权.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_DEFAULT)
        settings()
        reveal("全盘扫描本地歌曲")
        Ui.click("全盘扫描本地歌曲")
        Ui.click("去授权")
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, shadowOf(activity).nextStartedActivity.action)
        // Access is then granted as if the user allowed it, and the scan is tapped again.
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.applicationInfo.uid, context.packageName, AppOpsManager.MODE_ALLOWED)
        Ui.click("全盘扫描本地歌曲")
        Ui.waitFor("共找到 2 首")
        Ui.click("好的")
        // After the result dialog is dismissed, the row keeps the count.
        assertTrue(Ui.has("已扫描 2 首"))
    }

    @Test
    fun checkForUpdateAnswersPerVersionStatus() {
        settings()
        reveal("版本更新")
        // Each status set through stubs.versionStatus gets its own toast, checked by prefix.
        for ((status, answer) in listOf("normal" to "当前已是最新版本", "update" to "发现新版本 v", "disabled" to "该版本已被停用")) {
            System.setProperty("stubs.versionStatus", status)
            Ui.click("版本更新")
            toast(answer)
            // Waits until the check is done before setting the next status.
            Ui.waitUntil { !Ui.has("检测中") }
        }
    }

    @Test
    fun theLogScreenListsTheSourceCallsItsFiltersNarrowThemAndItClears() {
        // A new account with the admin role, its name suffixed from nanoTime so it differs from
        // other accounts made in the run.
        Accounts.signIn(JSONObject(Stubs.newUser("管${System.nanoTime() % 1_000_000}", "admin")))
        ApiLogger.clear()
        // Two searches through MusicSourceService fill ApiLogger with one WY and one KW entry
        // before the screen opens.
        runBlocking {
            MusicSourceService.searchMusic("纸飞机", type = SourceType.WY)
            MusicSourceService.searchMusic("纸飞机", type = SourceType.KW)
        }
        settings()
        reveal("应用日志")
        Ui.click("应用日志")
        Ui.waitFor("共 ")
        assertTrue(Ui.has("搜索(WY)") && Ui.has("酷我搜索"))
        Ui.click("网易")
        // The 网易 filter keeps WY entries only. The 歌词 filter then matches none, so the count reads
        // 0.
        assertTrue(Ui.has("搜索(WY)") && !Ui.has("酷我搜索"))
        Ui.click("歌词")
        Ui.waitFor("共 0 条")
        Ui.click("清空")
        // 清空 empties ApiLogger itself, not just the list on screen.
        assertTrue(ApiLogger.getLogs().none { "搜索" in it.type })
    }

    @Test
    fun aCrashIsWrittenByTheHandlerShownWithItsTypeAndMessageAndLeavesOnceReported() {
        app = Ui.launch()
        // Robolectric makes an application per test while the JVM keeps each one's handler: keep this app's alone, as a process does
        Thread.setDefaultUncaughtExceptionHandler(null)
        CrashHandler.init(context)
        // The crash is thrown on its own thread and joined, so the handler has written its log
        // before settings opens.
        Thread { throw IllegalStateException("故意的崩溃") }.apply { start(); join() }
        openSettings()
        reveal("崩溃日志")
        Ui.waitFor("有 1 条未上报记录")
        Ui.click("崩溃日志")
        Ui.waitFor("java.lang.IllegalStateException")
        assertTrue(Ui.has("故意的崩溃") && Ui.has("共 1 条"))
        ApiLogger.clear()
        // ApiLogger was cleared just before, so the single error entry afterwards is this report.
        Ui.click("立即上报")
        Ui.waitFor("暂无崩溃记录")
        assertTrue(CrashHandler.pendingCrashLogFiles(context).isEmpty())
        // the stack's tabs went out escaped, so the stats server took the report
        Ui.waitUntil { ApiLogger.getLogs().any { it.platform == "error" } }
        assertTrue(ApiLogger.getLogs().single { it.platform == "error" }.success)
    }

    @Test
    fun cacheCleanShowsTheSizesCleansTheTickedCategoriesAndShowsWhatWasFreed() {
        // 3072 bytes in stream_cache and 5120 in the download dir show as 3.00 KB and 5.00 KB,
        // sizes being in 1024-byte KB.
        val cached = File(File(context.cacheDir, "stream_cache").apply { mkdirs() }, "part").apply { writeBytes(ByteArray(3072)) }
        val downloaded = File(CacheManager.getDownloadDir(context).apply { mkdirs() }, "歌.wav").apply { writeBytes(ByteArray(5120)) }
        settings()
        reveal("清理缓存")
        Ui.click("清理缓存")
        Ui.waitFor("3.00 KB")
        assertTrue(Ui.has("5.00 KB") && Ui.has("本应用占用"))
        Ui.click("其他缓存") // untick: only the song cache is cleaned
        Ui.click("清理选中项")
        Ui.waitFor("已释放 3.00 KB")
        // Only the ticked song cache is deleted; the download stays.
        assertFalse(cached.exists())
        assertTrue(downloaded.exists())
    }

    @Test
    fun privacyPolicyAndUserAgreementShowTheirWholeText() {
        settings()
        reveal("用户协议")
        Ui.click("用户协议")
        // The first and last sections are both checked, so the whole text is laid out.
        Ui.waitFor("一、协议接受")
        assertTrue(Ui.has("十、联系方式") && Ui.has("© 2026 次元惜"))
        Ui.click("返回")
        reveal("隐私政策")
        Ui.click("隐私政策")
        Ui.waitFor("一、收集的信息")
        assertTrue(Ui.has("七、联系我们") && Ui.has("feedback@developer.example"))
    }

    @Test
    fun feedbackIsMailedToTheAddressThePrivacyPolicyNames() {
        Accounts.signIn()
        settings()
        Ui.click("反馈与建议")
        Ui.click("提交反馈")
        // An empty submission is refused with a message on DynamicIslandHost and no mail is
        // started.
        assertEquals("请先填写反馈内容~", DynamicIslandHost.currentMessage)
        // Index 0 is the feedback text, index 1 the contact field.
        Ui.type("歌词偶尔不同步", 0)
        Ui.type("qq 12345", 1)
        Ui.click("提交反馈")
        val mail = shadowOf(activity).nextStartedActivity
        // Sent as an ACTION_SENDTO mailto intent to the address the privacy policy shows.
        assertEquals(Intent.ACTION_SENDTO to "mailto:feedback@developer.example", mail.action to mail.dataString)
        val body = mail.getStringExtra(Intent.EXTRA_TEXT)!!
        // The body carries the feedback, the contact line and the signed-in user's ciyuanxi id.
        assertTrue(body, "歌词偶尔不同步" in body && "联系方式：qq 12345" in body && UserSession.ciyuanxiId in body)
    }
}
