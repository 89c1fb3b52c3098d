/*
 * Opens chat settings from the chat tab of a launched MainActivity and compares what it shows with
 * what the Stubs server returns for the same channel. server() posts an action as the signed-in
 * user and returns the data object; tests use it both to read expected values and to undo their
 * changes. edit() taps a row, types into the editor that opens, saves and waits for the notice.
 * scrollTo() drives the largest index-scrollable list. tearDown destroys the activity and logs
 * out, so each test signs in its own user.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** Chat settings and the member list against the stand-in's channel. */
@RunWith(RobolectricTestRunner::class)
class ChatSettingsScreenTest {
    private var app: ActivityController<MainActivity>? = null

    @Before
    fun standIns() {
        Stubs.start()
        // No logout here, because each test signs in with Accounts.signIn before opening the
        // screen.
        UserSession.init(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        Ui.idle()
        UserSession.logout()
        DynamicIslandHost.hide()
    }

    /**
     * The current user's id is set as both ciyuanxi_id and owner_ciyuanxi_id; put changes and
     * returns the given object, so a caller's JSONObject also gains both ids.
     */
    private fun server(action: String, body: JSONObject = JSONObject()): JSONObject = Stubs.post("api.musicapp.example", action,
        body.put("ciyuanxi_id", UserSession.ciyuanxiId).put("owner_ciyuanxi_id", UserSession.ciyuanxiId).toString()).getJSONObject("data")

    private fun openSettings() {
        app = Ui.launch()
        Ui.click("聊天")
        Ui.click("群设置")
        Ui.waitFor("群成员")
    }

    /** Taps [row], types [value] into the editor it opens and saves; [saved] is the notice that follows. */
    private fun edit(row: SemanticsNode, value: String, saved: String) {
        Ui.clickNode(row)
        Ui.type(value)
        // last() takes the save button that comes last in the node list, so the editor's button
        // wins over any earlier node with the same text.
        Ui.clickNode(Ui.nodes().last { Ui.textOf(it) == "保存" })
        Ui.waitFor(saved)
    }

    private fun scrollTo(index: Int) {
        // Among nodes that can scroll to an index, the one with the most children is taken as the
        // list; ScrollToIndex then jumps straight to that index.
        Ui.nodes().filter { it.config.getOrNull(SemanticsActions.ScrollToIndex) != null }.maxBy { it.children.size }
            .config[SemanticsActions.ScrollToIndex].action!!.invoke(index)
        Ui.idle()
    }

    @Test
    fun settingsShowTheChannelItsMemberCountAndPreviewAndTheListShowsEveryMember() {
        Accounts.signIn()
        openSettings()
        val members = server("chat_get_members").getJSONArray("members").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("username") } }
        assertTrue(Ui.has(server("chat_get_channel_info").getString("name")))
        assertTrue(Ui.has("${members.size}人"))
        // Only the first twelve members must appear as avatars in the preview.
        members.take(12).forEach { assertTrue(it, Ui.has("${it}的头像")) }

        Ui.click("查看全部成员")
        Ui.waitFor("频道成员（${members.size}）")
        val shown = mutableSetOf<String>()
        // Rows of six are assumed: for 13 members, (13 - 1) / 6 = 2, so indices 0 to 2 are
        // visited, collecting avatar descriptions each time until all members are seen.
        for (row in 0..(members.size - 1) / 6) {
            scrollTo(row)
            // single() expects each node to have exactly one content description.
            Ui.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.single() }
                .filter { it.endsWith("的头像") }.forEach { shown += it.removeSuffix("的头像") }
        }
        assertEquals(members.toSet(), shown)
    }

    @Test
    fun anAdminRenamesTheChannel() {
        Accounts.signIn(JSONObject(Stubs.newUser("管${System.nanoTime() % 1_000_000}", "admin")))
        val old = server("chat_get_channel_info").getString("name")
        openSettings()
        edit(Ui.find("频道名称"), "深夜听歌群", "频道名已更新")
        Ui.waitFor("深夜听歌群")
        assertEquals("深夜听歌群", server("chat_get_channel_info").getString("name"))
        // The old name is written back on the server, so other tests find it unchanged.
        server("chat_update_channel_name", JSONObject().put("name", old))
    }

    @Test
    fun onesOwnChannelRemarkSavesAndClears() {
        Accounts.signIn()
        openSettings()
        edit(Ui.find("我的群备注"), "夜猫子", "群备注已保存")
        Ui.waitFor("夜猫子")
        assertEquals("夜猫子", server("chat_get_channel_remark").getString("remark"))
        // Saving an empty value clears the remark: the screen shows it as unset and the server
        // stores an empty string.
        edit(Ui.find("我的群备注"), "", "已清除群备注")
        Ui.waitFor("未设置")
        assertEquals("", server("chat_get_channel_remark").getString("remark"))
    }

    @Test
    fun aManagersRemarkSaves() {
        // A fresh admin account is only created; the signed-in user is an ordinary member, who
        // sets a remark on that admin.
        val manager = JSONObject(Stubs.newUser("管${System.nanoTime() % 1_000_000}", "admin"))
        Accounts.signIn()
        openSettings()
        val managers = server("chat_get_members").getJSONArray("members").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .filter { it.getString("role") != "member" }
        // Managers are the members whose role is not member, in server order; four list items are
        // taken to come before them. For example, a manager at position 2 gives scrollTo(6).
        scrollTo(4 + managers.indexOfFirst { it.getString("ciyuanxi_id") == manager.getString("ciyuanxi_id") })
        // last() picks the final node whose text is exactly the username, so the manager's row is
        // chosen over any earlier match.
        edit(Ui.nodes().last { Ui.textOf(it) == manager.getString("username") }, "老管", "备注已保存")
        Ui.waitFor("备注：老管")
        assertEquals("老管", server("chat_get_remark", JSONObject().put("target_ciyuanxi_id", manager.getString("ciyuanxi_id"))).getString("remark"))
    }
}
