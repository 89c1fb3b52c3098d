package xmkj.ciyuanximusic.ciyuanximeng.util

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Stubs

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ChatApiTest {
    @Before
    fun startStandIns() = Stubs.start()

    @Test
    fun aSentMessageIsReturnedByTheNextFetch() = runBlocking {
        val me = Accounts.register()
        val cid = me.getString("ciyuanxi_id")
        val last = ChatApi.getMessages(cid, limit = 1).getOrThrow().second.lastOrNull()?.id ?: 0L
        val sent = ChatApi.sendText(cid, "今晚一起听歌吗").getOrThrow()
        val fetched = ChatApi.getMessages(cid, sinceId = last).getOrThrow().second
        assertEquals(listOf(sent.id), fetched.map { it.id })
        assertEquals("今晚一起听歌吗", fetched[0].content)
        assertEquals(me.getString("username"), fetched[0].username)
    }
}
