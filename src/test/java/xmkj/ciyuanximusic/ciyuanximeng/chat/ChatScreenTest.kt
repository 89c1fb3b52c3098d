/*
 * Drives the chat tab of a launched MainActivity under Robolectric while posting messages straight
 * to the Stubs server, then checks both the screen's texts and what the server last stored. Each
 * test starts signed out. tearDown destroys the activity, logs out, hides DynamicIslandHost and
 * cancels the coroutines in ChatNotificationManager's private scope, so polling begun in one test
 * does not carry into the next. Helpers make a fresh other user, post as that user, read the
 * server's newest message, find the single editable field, and long-press the nearest ancestor of
 * a text that carries a long-click action.
 */
package xmkj.ciyuanximusic.ciyuanximeng.chat

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.startup.InitializationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.ui.DynamicIslandHost
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatNotificationManager
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** The chat tab against the stand-in's channel: messages, sending, replies, mentions, recall, notifications (song cards: PlayScreenTest). */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * Kept so tearDown can take the activity through pause, stop and destroy; it stays null when a
     * test never launches it.
     */
    private var app: ActivityController<MainActivity>? = null
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun loggedOut() {
        Stubs.start()
        UserSession.init(context)
        // Logging out here makes every test begin signed out, since UserSession is a process-wide
        // object that outlives each test.
        UserSession.logout()
    }

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        Ui.idle()
        UserSession.logout()
        DynamicIslandHost.hide()
        // Only the scope's children are cancelled, so the scope itself stays usable when a later
        // test starts the notifier again.
        notifierScope().coroutineContext.cancelChildren()
    }

    private fun openChat() {
        app = Ui.launch()
        Ui.click("聊天")
    }

    /**
     * The suffix is nanoTime modulo 1,000,000, at most six digits, so runs against the same server
     * get distinct users; for example, 123456789012 gives 友789012.
     */
    private fun other(): JSONObject = JSONObject(Stubs.newUser("友${System.nanoTime() % 1_000_000}"))

    /**
     * Sends as from by putting its ciyuanxi_id in the body. putOpt leaves reply_to out when it is
     * null, and the reply's data object, which carries the new id, is returned.
     */
    private fun post(from: JSONObject, text: String, replyTo: JSONObject? = null): JSONObject =
        Stubs.post("api.musicapp.example", "chat_send_message", JSONObject().put("ciyuanxi_id", from.getString("ciyuanxi_id"))
            .put("msg_type", "text").put("content", text).putOpt("reply_to", replyTo).toString()).getJSONObject("data")

    /**
     * Asks for a single message with limit 1 and takes element 0, which the tests treat as the
     * newest one; it throws if the channel holds nothing.
     */
    private fun lastOnServer(): JSONObject = Stubs.post("api.musicapp.example", "chat_get_messages",
        JSONObject().put("ciyuanxi_id", UserSession.ciyuanxiId).put("limit", 1).toString())
        .getJSONObject("data").getJSONArray("messages").getJSONObject(0)

    /**
     * single() fails the test unless exactly one editable text field is on screen.
     */
    private fun input() = Ui.nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.EditableText)?.text }.single()

    private fun longPress(text: String) {
        var n: SemanticsNode? = Ui.nodes().first { Ui.textOf(it) == text }
        // The text node may not carry the long-click itself, so parents are climbed until one
        // does; the !! below fails if no ancestor has it.
        while (n != null && n.config.getOrNull(SemanticsActions.OnLongClick) == null) n = n.parent
        n!!.config[SemanticsActions.OnLongClick].action!!.invoke()
        Ui.idle()
    }

    @Test
    fun loggedOutTheChatTabOffersLogin() {
        openChat()
        Ui.click("去登录")
        Ui.waitFor("请输入密码")
    }

    @Test
    fun messagesShowAndASentTextReplyMentionAndRecallWork() {
        val friend = other(); val name = friend.getString("username")
        val first = post(friend, "最早的一条")
        // Fifteen filler messages push the first one out of view, which the quote-scrolling check
        // at the end relies on.
        repeat(15) { post(friend, "刷屏$it") }
        post(friend, "回你自己", JSONObject().put("message_id", first.getLong("id")).put("ciyuanxi_id", friend.getString("ciyuanxi_id"))
            .put("username", name).put("msg_type", "text").put("content", "最早的一条"))
        Accounts.signIn()
        openChat()
        Ui.waitFor("回你自己")

        post(friend, "发在你前面") // between two polls, just before the own message
        Ui.type("大家好")
        Ui.click("发送")
        // Waits for the text both on screen and as the server's newest message, so the later id
        // comparison starts after the send has finished.
        Ui.waitUntil { "大家好" in Ui.texts() && lastOnServer().getString("content") == "大家好" }
        // The friend's message, posted just before the own one, must still appear, showing that
        // the own send did not skip it.
        Ui.waitFor("发在你前面", 20)

        // a blank input is not sent
        val lastId = lastOnServer().getLong("id")
        Ui.type("   ")
        Ui.click("发送")
        Ui.idle(30)
        // Sending whitespace only must leave the server's newest id unchanged.
        assertEquals(lastId, lastOnServer().getLong("id"))

        Ui.type("")
        Ui.click("${name}的头像")
        Ui.click("${name}的头像")
        // Two taps on the avatar still leave a single mention followed by a space in the cleared
        // field.
        assertEquals("@$name ", input())

        longPress("刷屏14")
        Ui.click("回复")
        Ui.waitFor("回复 $name：刷屏14")
        Ui.type("收到")
        Ui.click("发送")
        Ui.waitFor("$name：刷屏14")
        val reply = lastOnServer()
        // The server's newest message carries reply_to holding the quoted content.
        assertEquals("刷屏14", reply.getJSONObject("reply_to").getString("content"))

        longPress("大家好")
        Ui.click("撤回")
        Ui.click("确定")
        Ui.waitFor("你撤回了一条消息")
        assertFalse("大家好" in Ui.texts())

        // the quote of the other's reply scrolls to the message it quotes
        assertFalse("最早的一条" in Ui.texts())
        // Tapping the quote inside the friend's earlier reply must bring the first message back on
        // screen.
        Ui.click("$name：最早的一条")
        Ui.waitUntil { "最早的一条" in Ui.texts() }
    }

    /**
     * get(null) reads the field as static; isAccessible is needed because the field is private.
     */
    private fun notifierScope() = ChatNotificationManager::class.java.getDeclaredField("scope")
        .apply { isAccessible = true }.get(null) as CoroutineScope

    private fun notifications(): List<Notification> =
        shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun aMessageWhileInTheBackgroundRaisesANotificationWhoseTapOpensTheChat() {
        // a new process with this account signed in: the manifest's providers start (Robolectric
        // leaves them to the test), then the notifier as CiyuanxiApp starts it
        Robolectric.setupContentProvider(InitializationProvider::class.java, "xmkj.ciyuanximusic.ciyuanximeng.androidx-startup")
        // Cancelling the scope's children and resetting the private initialized flag let init
        // below start the notifier for this signed-in account, even if an earlier test already
        // started it.
        notifierScope().coroutineContext.cancelChildren()
        ChatNotificationManager::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        Accounts.signIn()
        ChatNotificationManager.init(context)
        val friend = other(); val name = friend.getString("username")
        app = Ui.launch()
        post(friend, "前台时发的")
        Thread.sleep(12_000) // a poll while in the foreground: no notification
        Ui.idle()
        // Nothing may be posted while the activity is in the foreground.
        assertEquals(emptyList<Notification>(), notifications())

        app!!.pause().stop()
        Ui.idle(50) // ProcessLifecycleOwner moves to the background 700 ms after the last stop
        post(friend, "后台时发的")
        Ui.waitUntil(20) { notifications().isNotEmpty() }
        // Exactly one notification must exist, for the background message only; its text is the
        // name, a full-width colon, then the content.
        val n = notifications().single()
        assertEquals("$name：后台时发的", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // The PendingIntent is unwrapped to its saved Intent and delivered as a new intent to the
        // restarted activity, which must then show that message.
        val tap = shadowOf(n.contentIntent).savedIntent
        app!!.restart().newIntent(tap).resume()
        Ui.waitFor("后台时发的")
    }
}
