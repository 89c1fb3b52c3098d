package xmkj.ciyuanximusic.ciyuanximeng.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SignInTest {
    @Before
    fun startStandIns() = Stubs.start()

    @Test
    fun registersWithThePrintedCodeAndLogsInWithThePassword() {
        val email = "new${System.nanoTime()}@mail.example"
        val code = Accounts.printedCode { assertTrue(AppApiService.sendVerifyCode(email).success) }
        assertFalse(AppApiService.register("小明${System.nanoTime()}", "secret1", email, "000000x").success)
        val name = "小明${System.nanoTime()}"
        val registered = AppApiService.register(name, "secret1", email, code)
        assertTrue(registered.msg, registered.success)
        val login = AppApiService.userLogin(email, "secret1")
        assertTrue(login.msg, login.success)
        assertEquals(name, login.data!!.getString("username"))
        assertTrue(login.data!!.getString("ciyuanxi_id").isNotEmpty() && login.data!!.getString("token").isNotEmpty())
    }

    @Test
    fun logsInWithACodeSentToTheEmail() {
        val me = Accounts.register()
        val code = Accounts.printedCode { assertTrue(AppApiService.sendVerifyCode(me.getString("email"), "login").success) }
        val login = AppApiService.loginByCode(me.getString("email"), code)
        assertTrue(login.msg, login.success)
        assertEquals(me.getString("ciyuanxi_id"), login.data!!.getString("ciyuanxi_id"))
    }

    @Test
    fun refusesAWrongPassword() {
        val me = Accounts.register()
        val login = AppApiService.userLogin(me.getString("username"), "wrong-password")
        assertFalse(login.success)
        assertEquals("账号或密码错误", login.msg)
    }
}
