package xmkj.ciyuanximusic.ciyuanximeng.util

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SponsorApiTest {
    @Before
    fun startStandIns() = Stubs.start()

    @Test
    fun aSponsorOrderStaysUnpaid() = runBlocking {
        val me = Accounts.register()
        val order = SponsorApi.createOrder(me.getString("ciyuanxi_id"), me.getString("username"), "", 6.0, SponsorApi.PayType.ALIPAY)
        assertTrue(order.msg, order.success)
        assertEquals("pending", SponsorApi.queryOrder(order.outTradeNo).status)
        assertEquals("pending", SponsorApi.reportSuccess(order.outTradeNo).status)
    }
}
