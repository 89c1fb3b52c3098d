package xmkj.ciyuanximusic.ciyuanximeng.ranking

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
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
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import kotlin.math.abs

/** The 听歌排行榜 tab against the stand-in, which ranks accounts by the listening time reported for them. */
@RunWith(RobolectricTestRunner::class)
class RankingScreenTest {
    private var app: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        app = null
        Ui.idle()
        UserSession.logout()
    }

    private fun openTab() {
        app = Ui.launch()
        Ui.click("听歌排行榜")
    }

    /**
     * Initialises UserSession before signing in, and returns the account JSON that carries
     * username and ciyuanxi_id.
     */
    private fun signIn(): JSONObject = UserSession.init(RuntimeEnvironment.getApplication()).let { Accounts.signIn() }

    /** Reports [hours] of listening for [cid] (a new account named [name] unless given) as the app reports it to stats. */
    private fun listener(name: String, hours: Int, cid: String = JSONObject(Stubs.newUser(name)).getString("ciyuanxi_id")) {
        // Duration goes in seconds and the song count is a tenth of the hours, e.g. 850 hours
        // gives 3_060_000 s and 85 songs.
        Stubs.post("api.stats.example", "report_listen_stats", JSONObject().put("ciyuanxi_id", cid)
            .put("listen_duration", hours * 3600).put("unique_songs_count", hours / 10).toString())
    }

    /**
     * The top edge of the first node with exactly this text, used to compare the rows' vertical
     * order.
     */
    private fun top(text: String) = Ui.nodes().first { Ui.textOf(it) == text }.boundsInWindow.top

    @Test
    fun signedOutTheTabOffersLogin() {
        openTab()
        Ui.waitFor("登录后即可查看听歌排行")
        Ui.click("去登录")
        Ui.waitFor("请输入密码")
    }

    @Test
    fun signedInItRanksListenersByTimeAndShowsMyRank() {
        val me = signIn()
        listener("冠军听众", 900)
        listener("季军听众", 800)
        // Placing the signed-in user between 900 and 800 hours should put them second.
        listener(me.getString("username"), 850, me.getString("ciyuanxi_id"))
        openTab()
        Ui.waitFor("季军听众")
        val rows = listOf("冠军听众", me.getString("username"), "季军听众").map(::top)
        // Ascending tops mean the rows appear in rank order.
        assertEquals(rows.sorted(), rows)
        assertTrue(Ui.has("第 2 名"))
        assertTrue(Ui.has("听歌 850小时"))
    }

    @Test
    fun scrollingNearTheEndLoadsPagesUntilThereAreNoMore() {
        signIn()
        // Names run 听众01 to 听众45 with 101 to 145 hours, so 听众45 ranks first.
        val names = (1..45).map { "听众%02d".format(it).also { n -> listener(n, 100 + it) } }
        openTab()
        Ui.waitFor("听众45")
        val seen = HashSet(Ui.texts())
        // Up to 80 half-height scrolls, stopping once the end marker is seen; texts accumulate
        // because rows leave the screen as it scrolls.
        repeat(80) {
            if ("— 已经到底啦 —" in seen) return@repeat
            val list = Ui.nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }
            list.config[SemanticsActions.ScrollBy].action!!.invoke(0f, list.boundsInWindow.height / 2)
            Ui.idle()
            seen += Ui.texts()
        }
        assertTrue("— 已经到底啦 —" in seen)
        assertEquals(emptyList<String>(), names.filter { it !in seen })
    }

    @Test
    fun refreshingShowsWhoJoinedTheRankingSince() {
        signIn()
        listener("早到听众", 1)
        openTab()
        Ui.waitFor("人上榜")
        // Posted after the tab has loaded, so the listener is absent until a refresh.
        listener("新上榜听众", 700)
        Ui.idle()
        assertFalse(Ui.has("新上榜听众"))
        Ui.click("刷新")
        Ui.waitFor("新上榜听众")
    }

    @Test
    fun wideScreensShowTheRankingAsAGrid() {
        // The wide qualifier switches the tab to its grid layout.
        RuntimeEnvironment.setQualifiers("w720dp-h1000dp")
        signIn()
        listener("网格甲", 2)
        listener("网格乙", 1)
        openTab()
        Ui.waitFor("人上榜")
        val (first, second) = listOf("1", "2").map { r -> Ui.nodes().first { Ui.textOf(it) == r }.boundsInWindow }
        // Ranks 1 and 2 share a row, with 2 to the right of 1.
        assertTrue(abs(first.top - second.top) < 1 && second.left > first.right)
    }
}
