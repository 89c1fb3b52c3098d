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
class PlaylistApiTest {
    @Before
    fun startStandIns() = Stubs.start()

    @Test
    fun aCreatedPlaylistIsListed() = runBlocking {
        val cid = Accounts.register().getString("ciyuanxi_id")
        val id = PlaylistApi.createPlaylist(cid, "通勤路上", "", "", "").getOrThrow()
        assertEquals(listOf(id to "通勤路上"), PlaylistApi.getPlaylists(cid).getOrThrow().map { it.id to it.name })
    }
}
