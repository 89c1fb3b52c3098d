package xmkj.ciyuanximusic.ciyuanximeng.util

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherWebSocketClient.WsEvent

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TogetherApiTest {
    @Before
    fun startStandIns() = Stubs.start()

    private suspend fun newRoom(cid: String, title: String): String {
        val created = TogetherApi.createRoom(cid, title, "一起听歌", "")
        assertEquals(created.toString(), 0, created.optInt("code"))
        return created.getJSONObject("data").getString("room_id")
    }

    @Test
    fun aCreatedRoomIsListed() = runBlocking {
        val roomId = newRoom(Accounts.register().getString("ciyuanxi_id"), "晚安电台")
        assertTrue(TogetherApi.parseRoomList(TogetherApi.getRooms(1, 50)).any { it.roomId == roomId && it.title == "晚安电台" })
    }

    @Test
    fun joiningARoomOverTheWebSocketGivesRoomState() = runBlocking {
        val cid = Accounts.register().getString("ciyuanxi_id")
        val roomId = newRoom(cid, "午后")
        val state = async(start = CoroutineStart.UNDISPATCHED) {
            withTimeout(10_000) { TogetherWebSocketClient.messageFlow.filterIsInstance<WsEvent.RoomState>().first() }
        }
        TogetherWebSocketClient.connect(roomId, cid)
        try {
            val room = JSONObject(state.await().roomJson)
            assertEquals(roomId, room.getString("room_id"))
            assertEquals(1, room.getInt("online_count"))
            assertEquals("owner", state.await().myRole)
        } finally {
            TogetherWebSocketClient.disconnect()
        }
    }
}
