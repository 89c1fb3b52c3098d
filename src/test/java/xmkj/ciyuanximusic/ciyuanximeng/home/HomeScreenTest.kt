package xmkj.ciyuanximusic.ciyuanximeng.home

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherWebSocketClient
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.RecentPlayManager
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import java.io.File

/** The Home tab from the start: search entry, hot words, QR scan, recent plays, playlists and the listening-room lobby. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private var app: ActivityController<MainActivity>? = null

    @Before
    fun startStandIns() {
        Stubs.start()
        UserSession.init(RuntimeEnvironment.getApplication())
        if (UserSession.isLoggedIn) UserSession.logout() // a new user; the session object outlives other tests
    }

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        Ui.idle()
        TogetherWebSocketClient.disconnect() // the create test ends in its room
        MusicPlayer.isInRoom = false
        UserSession.logout()
    }

    /** Scrolls the lazy list holding [key] to it, as a user swipes (other tests' playlists and rooms may come first). */
    private fun scrollTo(key: Any) {
        fun list() = Ui.nodes().firstOrNull { (it.config.getOrNull(SemanticsProperties.IndexForKey)?.invoke(key) ?: -1) >= 0 }
        Ui.waitUntil { list() != null }
        list()!!.let { it.config[SemanticsActions.ScrollToIndex].action!!(it.config[SemanticsProperties.IndexForKey](key)) }
        Ui.idle()
    }

    private fun exact(text: String) = Ui.waitUntil { Ui.nodes().any { Ui.textOf(it) == text } }.let { Ui.nodes().first { Ui.textOf(it) == text } }

    @Test
    fun homeShowsItsPartsAndAPlaylistOpensItsDetail() {
        RecentPlayManager.record(RuntimeEnvironment.getApplication(), MusicPlayer.TrackInfo("首页回放", "歌手", "", "h-home", 60, "i-home", "", emptyList(), "酷狗"))
        val name = "首页歌单${System.nanoTime() % 100000}"
        val id = LocalPlaylistManager.createPlaylist(name, "", "")
        app = Ui.launch()
        Ui.waitFor("纸飞机")
        listOf("搜索歌曲…", "扫一扫", "最近播放", "首页回放", "一起听", "未登录").forEach { assertTrue(it, Ui.has(it)) }
        scrollTo(id)
        Ui.waitFor(name)
        Ui.click(name)
        Ui.waitUntil { !Ui.has("搜索歌曲…") && (Ui.has(name) || Ui.has("歌单详情")) }
    }

    @Test
    fun aKeywordOpensSearchWithItFilledIn() {
        app = Ui.launch()
        Ui.clickNode(exact("纸飞机"))
        Ui.waitUntil { Ui.nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "纸飞机" } }
    }

    @Test
    fun loggedOutTheLobbyOffersLoginAndTheQrScanOpens() {
        app = Ui.launch()
        Ui.click("扫一扫")
        Ui.waitFor("扫码")
        Ui.click("返回")
        Ui.waitFor("未登录")
        Ui.clickNode(exact("登录"))
        Ui.waitFor("请输入密码")
    }

    @Test
    fun loggedInARoomMadeInTheLobbyIsListedFoundAndOpened() {
        val me = Accounts.signIn().getString("ciyuanxi_id")
        val title = "首页房间${System.nanoTime() % 100000}"
        app = Ui.launch()
        Ui.clickNode(exact("+"))
        // An empty name leaves the create button off, and its tap is refused as the code says
        Ui.clickNode(exact("创建"))
        Ui.waitFor("请填写房间标题")
        Ui.type(title, 1)
        // the picked cover is uploaded before the room is made with its address
        Ui.click("点击选择房间封面")
        val pick = shadowOf(app!!.get()).nextStartedActivityForResult
        val cover = File(RuntimeEnvironment.getApplication().cacheDir, "cover.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        shadowOf(app!!.get()).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(cover)))
        Ui.idle()
        Ui.clickNode(exact("创建"))
        Ui.waitUntil { Ui.has("退出") && !Ui.has("搜索歌曲…") }
        assertTrue(Ui.has(title))
        Ui.clickNode(exact("退出"))
        Ui.waitUntil { !Ui.has("退出") } // the room page (with its chat field) has left
        // Back in the lobby, the list holds the new room
        val mine = Stubs.post("rooms.example", "get_my_room", JSONObject().put("ciyuanxi_id", me).toString()).getJSONObject("data")
        assertTrue(mine.getJSONObject("room").getString("cover_url").contains("/files/"))
        scrollTo(mine.getString("room_id"))
        Ui.waitFor(title)
        Ui.type(title)
        Ui.nodes().first { it.config.getOrNull(SemanticsActions.OnImeAction) != null }.config[SemanticsActions.OnImeAction].action!!()
        Ui.waitUntil { Ui.has(title) && Ui.texts().count { it.endsWith("人在听") } == 1 }
        Ui.clickNode(Ui.nodes().last { title in Ui.textOf(it) }) // the card, after the search field holding the same text
        Ui.waitUntil { Ui.has("退出") && !Ui.has("搜索歌曲…") }
    }
}
