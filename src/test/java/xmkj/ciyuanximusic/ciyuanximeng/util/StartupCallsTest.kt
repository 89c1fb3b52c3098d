package xmkj.ciyuanximusic.ciyuanximeng.util

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService.VersionStatus

/** The calls MainActivity makes at start-up, answered from what they send. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class StartupCallsTest {
    @Before
    fun startStandIns() = Stubs.start()

    @Test
    fun userInfoAndCiyuanxiIdCheckAnswerForTheSignedInAccount() {
        val me = Accounts.register()
        val cid = me.getString("ciyuanxi_id")
        val info = AuthApi.getUserInfo(cid, me.getString("token"))
        assertTrue(info.msg, info.success)
        assertEquals(me.getString("username"), info.data!!.getString("username"))
        assertFalse(AuthApi.getUserInfo(cid, "stale-token").success)
        assertEquals(cid, AuthApi.checkCiyuanxiId(cid, me.getString("token")).data!!.getString("ciyuanxi_id"))
    }

    @Test
    fun versionStatusFollowsTheSentVersionAndTheServerSetting() = runBlocking {
        assertEquals(VersionStatus.NORMAL, AppApiService.getVersionStatus("2.0.0").status)
        try {
            System.setProperty("stubs.latestVersion", "2.1.0")
            val info = AppApiService.getVersionStatus("2.0.0")
            assertEquals(VersionStatus.UPDATE, info.status)
            assertEquals("2.1.0", info.latestVersion)
            System.setProperty("stubs.versionStatus", "force_update")
            assertEquals(VersionStatus.FORCE_UPDATE, AppApiService.getVersionStatus("2.0.0").status)
        } finally {
            System.clearProperty("stubs.latestVersion")
            System.clearProperty("stubs.versionStatus")
        }
    }

    @Test
    fun sourceStatusReportsASourceSwitchedOff() = runBlocking {
        try {
            System.setProperty("stubs.sourcesOff", "kw")
            val status = SourceStatusApi.getSourceStatusMap()
            assertEquals(false, status["kw"])
            assertEquals(true, status["kg"])
            assertTrue(SourceStatusApi.isSourceEnabled())
        } finally {
            System.clearProperty("stubs.sourcesOff")
        }
    }

    @Test
    fun listeningTimeReportedToStatsReachesTheAccount() {
        val ctx = RuntimeEnvironment.getApplication()
        val me = Accounts.register(); val cid = me.getString("ciyuanxi_id"); val token = me.getString("token")
        UserSession.init(ctx)
        UserSession.login(userId = cid, username = me.getString("username"), email = me.getString("email"), token = token, ciyuanxiId = cid)
        StatsReporter.init(ctx)
        StatsReporter.reportListenStats(3600, 12)
        val until = System.currentTimeMillis() + 5000
        var listen = 0
        while (listen != 3600 && System.currentTimeMillis() < until) { Thread.sleep(100); listen = AuthApi.getUserInfo(cid, token).data!!.optInt("listen_duration") }
        assertEquals(3600, listen)
        UserSession.logout()
    }
}
