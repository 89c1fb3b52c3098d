/*
 * Robolectric UI tests for the listening room. The signed-in user is one member, and other
 * accounts act through the Stubs backend, both by posting actions to the rooms host and by holding
 * their own WebSocket connections as Stubs.WsUser. A typical test signs in, makes another account,
 * creates a room by post, optionally connects that account's socket, and enters the room through
 * an intent carrying RETURN_TO_ROOM and ROOM_ID. It then waits on screen text, on MusicPlayer's
 * state, or on messages the other socket receives. Songs point at WAV files written for the run.
 * tearDown closes every socket opened, disconnects the app's client, leaves room mode and logs
 * out.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.TogetherWebSocketClient
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession
import java.io.File

/** The listening room, entered as a signed-in user; a second account acts through the stand-in. */
@RunWith(RobolectricTestRunner::class)
class TogetherRoomDetailTest {
    private var app: ActivityController<MainActivity>? = null
    /**
     * Every WsUser made by ws() is kept here so tearDown can close it.
     */
    private val sockets = mutableListOf<Stubs.WsUser>()
    /**
     * Set by signIn; tests that build rooms owned by the user need signIn first.
     */
    private lateinit var me: String
    private lateinit var myName: String

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        Ui.idle()
        sockets.forEach { it.closeBlocking() }
        TogetherWebSocketClient.disconnect()
        // Cleared by hand, since a test may end while still inside a room.
        MusicPlayer.isInRoom = false
        // The current room song is paused and cleared before the next test.
        MusicPlayer.pause()
        MusicPlayer.currentTrack = null
        UserSession.logout()
    }

    /**
     * Posts the pairs as a JSON body to the rooms host and returns the parsed reply.
     */
    private fun post(action: String, vararg p: Pair<String, Any>): JSONObject =
        Stubs.post("rooms.example", action, JSONObject(p.toMap()).toString())

    /** A second account (its ciyuanxi id), made and signed in through the stand-in. */
    private fun other(): String = JSONObject(Stubs.newUser("o${System.nanoTime() % 10_000_000}")).getString("ciyuanxi_id")

    /**
     * Returns data.room_id of the new room. The owner may be the signed-in user or another
     * account.
     */
    private fun room(owner: String, title: String, notice: String = "", cover: String = ""): String =
        post("create_room", "ciyuanxi_id" to owner, "title" to title, "notice" to notice, "cover_url" to cover)
            .getJSONObject("data").getString("room_id")

    private fun ws(roomId: String, cid: String) = Stubs.WsUser(roomId, cid).also { sockets += it }

    /**
     * Waits until any message that socket has received so far matches cond.
     */
    private fun pushed(ws: Stubs.WsUser, cond: (JSONObject) -> Boolean) = Ui.waitUntil { ws.received.any(cond) }

    /** A song whose audio is a local WAV, by default long enough to stay current while a test looks. */
    private fun song(name: String, seconds: Int = 600) = JSONObject().put("song_name", name).put("singer", "歌手")
        .put("duration", seconds).put("song_url", Ui.wav(RuntimeEnvironment.getApplication().cacheDir, name, seconds).path)

    private fun signIn() {
        Stubs.start()
        UserSession.init(RuntimeEnvironment.getApplication())
        // myName is kept because the room list labels a request with the requester's name.
        Accounts.signIn().let { me = it.getString("ciyuanxi_id"); myName = it.getString("username") }
    }


    /** Opens the room as the notification's tap does (RETURN_TO_ROOM). */
    private fun enter(roomId: String) {
        // Launches MainActivity with the extras the room notification's intent carries.
        app = Ui.launch(Intent().putExtra("RETURN_TO_ROOM", true).putExtra("ROOM_ID", roomId))
    }

    /** Clicks the node whose whole text is [text] once it shows. */
    private fun clickExact(text: String) {
        // Waits for a node with exactly this text, then clicks the first such node.
        Ui.waitUntil { Ui.nodes().any { Ui.textOf(it) == text } }
        Ui.clickNode(Ui.nodes().first { Ui.textOf(it) == text })
    }

    /** The same tap while the app runs. */
    private fun enterRunning(roomId: String) {
        // newIntent keeps the running activity and its player. What was set up before entering,
        // such as a player listener or a playing track, stays in place.
        app!!.newIntent(Intent().putExtra("RETURN_TO_ROOM", true).putExtra("ROOM_ID", roomId))
        Ui.idle()
    }

    @Test
    fun enteringConnectsAndShowsTitleNoticeOnlineCountAndSong() {
        signIn()
        val owner = other()
        val rid = room(owner, "周末电台", "今晚八点一起听")
        ws(rid, owner)
        post("add_room_song", "room_id" to rid, "ciyuanxi_id" to owner, "song" to song("晨光序曲"))
        enter(rid)
        // 2人在线 counts the owner's socket and this user.
        Ui.waitFor("2人在线")
        assertTrue(Ui.has("周末电台") && Ui.has("今晚八点一起听") && Ui.has("晨光序曲"))
        assertTrue(TogetherWebSocketClient.isConnected)
        // Entering also starts playing the room's current song.
        Ui.waitUntil { MusicPlayer.currentTrack?.name == "晨光序曲" }
    }

    @Test
    fun aChatLineShowsForBothAndBecomesANotificationInTheBackground() {
        signIn()
        val owner = other()
        val rid = room(owner, "夜聊")
        val x = ws(rid, owner)
        enter(rid)
        Ui.waitFor("2人在线")
        Ui.type("大家好")
        Ui.click("发送")
        // The line sent from the app reaches the other socket as a chat message, and it also shows
        // on screen.
        pushed(x) { it.optString("msg_type") == "chat" && it.optString("content") == "大家好" }
        Ui.waitFor("大家好")
        x.send(JSONObject().put("type", "chat").put("content", "欢迎欢迎").toString())
        Ui.waitFor("欢迎欢迎")
        // With the activity paused, the next incoming line becomes a notification instead.
        app!!.pause()
        x.send(JSONObject().put("type", "chat").put("content", "还在吗").toString())
        val notifications = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
        Ui.waitUntil { notifications.allNotifications.isNotEmpty() }
        val n = notifications.allNotifications.last()
        assertEquals("夜聊", n.extras.getString(Notification.EXTRA_TITLE))
        // The notification's title is the room name, and its text ends with "：" and the line.
        assertTrue("${n.extras.get(Notification.EXTRA_TEXT)}".endsWith("：还在吗"))
        val tap = shadowOf(n.contentIntent).savedIntent
        // Tapping the notification carries the same extras enter() uses, pointing at this room.
        assertTrue(tap.getBooleanExtra("RETURN_TO_ROOM", false) && tap.getStringExtra("ROOM_ID") == rid)
        app!!.resume()
    }

    @Test
    fun aSongRequestedFromTheRoomSearchJoinsTheRoomList() {
        signIn()
        val owner = other()
        val rid = room(owner, "找歌房")
        ws(rid, owner)
        enter(rid)
        clickExact("点歌")
        // The last node with an IME action is the search field of the 点歌 sheet. Walking parents to
        // the root gives a width to compare against.
        val field = Ui.nodes().last { it.config.getOrNull(SemanticsActions.OnImeAction) != null }
        var sheet = field
        while (sheet.parent != null) sheet = sheet.parent!!
        assertTrue(field.boundsInWindow.width > sheet.boundsInWindow.width * 0.7f) // the field fills the row beside the close button
        System.setProperty("stubs.slow", "songsearch.kugou.com")
        Ui.type("纸飞机", 1)
        // Fires the field's IME action: 纸飞机 is searched on 酷狗, whose host is delayed.
        Ui.nodes().last { it.config.getOrNull(SemanticsActions.OnImeAction) != null }.config[SemanticsActions.OnImeAction].action!!()
        Ui.idle()
        Ui.type("星河", 1)
        clickExact("酷我") // a new search before 酷狗 answers 纸飞机: that late answer is dropped
        System.clearProperty("stubs.slow")
        Ui.waitFor("星河入梦")
        // Gives the delayed 酷狗 reply time to arrive; 纸飞机 must still not show.
        Thread.sleep(2500)
        Ui.idle()
        assertFalse(Ui.has("纸飞机"))
        // "+" requests the song, and the toast names it.
        clickExact("+")
        Ui.waitFor("加入点歌「星河入梦」")
        Ui.click("×")
        clickExact("歌单")
        // The room list shows the singer and the requester, here the signed-in username.
        Ui.waitFor("林夕月 · $myName 点歌")
    }

    @Test
    fun switchingPlaysTheSongAtTheRoomPositionForBothAndSkippingMovesOn() {
        signIn()
        val owner = other()
        val rid = room(owner, "同步台")
        val x = ws(rid, owner)
        for (n in listOf("第一首歌", "第二首歌", "第三首歌")) post("add_room_song", "room_id" to rid, "ciyuanxi_id" to owner, "song" to song(n))
        // Sets the room position to 120 s before the app enters.
        post("update_song_progress", "room_id" to rid, "ciyuanxi_id" to owner, "position" to 120)
        app = Ui.launch()
        // Robolectric's AudioTrack takes a track's audio at once, so the seeks tell where playing starts
        val seeks = mutableListOf<Long>()
        // _exoPlayer exists once the app has launched. The listener records only seek targets.
        MusicPlayer._exoPlayer!!.addListener(object : Player.Listener {
            override fun onPositionDiscontinuity(old: Player.PositionInfo, new: Player.PositionInfo, reason: Int) {
                if (reason == Player.DISCONTINUITY_REASON_SEEK) seeks += new.positionMs
            }
        })
        enterRunning(rid)
        // Joining must seek into 120 to 130 s, which allows for time passing since the position
        // was set.
        Ui.waitUntil { MusicPlayer.currentTrack?.name == "第一首歌" && seeks.any { it in 120_000..130_000 } }
        clickExact("歌单")
        Ui.click("第二首歌")
        // A song picked from the list is broadcast to other members as switch_song.
        pushed(x) { it.optString("type") == "switch_song" && it.getJSONObject("song").optString("song_name") == "第二首歌" }
        Ui.waitUntil { MusicPlayer.currentTrack?.name == "第二首歌" }
        post("update_song_progress", "room_id" to rid, "ciyuanxi_id" to owner, "position" to 300)
        // A later progress update of 300 s makes this device seek to exactly 300000 ms.
        Ui.waitUntil { 300_000L in seeks }
        // 切歌 moves on to the next song in the list, 第三首歌.
        clickExact("切歌")
        pushed(x) { it.optString("type") == "switch_song" && it.getJSONObject("song").optString("song_name") == "第三首歌" }
        Ui.waitUntil { MusicPlayer.currentTrack?.name == "第三首歌" && Ui.has("第三首歌") }
    }

    @Test
    fun whenTheSongEndsTheOwnersDeviceMovesTheRoomOn() {
        signIn()
        // Here the signed-in user owns the room, so this device is the owner's.
        val rid = room(me, "连播台")
        val guest = other()
        val x = ws(rid, guest)
        enter(rid)
        Ui.waitFor("2人在线")
        // Two 2-second songs. When the first ends, the owner's device must switch the room to the
        // second, which the guest's socket sees as switch_song.
        for (n in listOf("短歌一", "短歌二")) post("add_room_song", "room_id" to rid, "ciyuanxi_id" to guest, "song" to song(n, 2))
        pushed(x) { it.optString("type") == "switch_song" && it.getJSONObject("song").optString("song_name") == "短歌二" }
    }

    @Test
    fun theOwnerEditsTheRoomTogglesMemberRequestsAndClosesIt() {
        signIn()
        val rid = room(me, "我的房间", "旧公告")
        val guest = other()
        val x = ws(rid, guest)
        enter(rid)
        Ui.waitFor("2人在线")
        clickExact("编辑")
        Ui.type("新名字", 1)
        Ui.type("新公告", 2)
        Ui.click("更换封面")
        val activity = shadowOf(app!!.get())
        // A 64-byte file is handed back as the picked image.
        val picked = File(RuntimeEnvironment.getApplication().cacheDir, "cover.jpg").apply { writeBytes(ByteArray(64) { it.toByte() }) }
        // Answers the activity the app started for a result with RESULT_OK and the file's URI.
        activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        Ui.waitFor("封面上传成功")
        Ui.click("保存")
        Ui.waitFor("公告：新公告")
        assertTrue(Ui.has("新名字"))
        // The guest's socket must receive a message whose extra holds the new title and a
        // cover_url containing /files/.
        pushed(x) { m -> m.optJSONObject("extra")?.let { it.optString("title") == "新名字" && "/files/" in it.optString("cover_url") } == true }
        // Returns the code of a song request made by the guest: 403 while member requests are off,
        // 0 while on.
        val request = { post("add_room_song", "room_id" to rid, "ciyuanxi_id" to guest, "song" to song("成员的歌")).optInt("code") }
        Ui.click("成员点歌：开")
        Ui.waitUntil { Ui.has("成员点歌：关") && "已关闭成员点歌" in Ui.texts() } // its toast: the switch takes taps again
        assertEquals(403, request())
        Ui.click("成员点歌：关")
        Ui.waitFor("成员点歌：开")
        assertEquals(0, request())
        // Closing sends room_closed to members, and the owner returns to the lobby, marked by
        // 听歌排行榜.
        Ui.click("关闭房间")
        pushed(x) { it.optString("type") == "room_closed" }
        Ui.waitUntil { !Ui.has("新名字") && Ui.has("听歌排行榜") }
    }

    @Test
    fun theOwnerMakesAndRemovesAdminsUpToFive() {
        signIn()
        val rid = room(me, "管理台")
        // Six accounts join by API, which with the user makes 7 online.
        val guests = List(6) { other() }
        guests.forEach { post("join_room", "room_id" to rid, "ciyuanxi_id" to it) }
        enter(rid)
        Ui.waitFor("7人在线")
        Ui.click("7人在线")
        // 添加 makes one member an admin, after which its button reads 移除.
        Ui.click("添加")
        Ui.waitFor("已设为管理员")
        Ui.waitFor("移除")
        Ui.click("×")
        clickExact("管理员")
        // The admin page shows the admin count out of the limit of 5.
        Ui.waitFor("1/5")
        Ui.click("解除")
        Ui.waitFor("0/5")
        // Five guests are made admins by API, filling the limit; the sixth stays a member.
        guests.take(5).forEach { post("add_admin", "room_id" to rid, "ciyuanxi_id" to me, "target_ciyuanxi_id" to it) }
        Ui.click("←")
        Ui.waitUntil { !Ui.has("添加管理员") }
        clickExact("管理员")
        // 5/5 and 已满 show the limit reached.
        Ui.waitFor("5/5")
        assertTrue(Ui.has("已满"))
    }

    @Test
    fun anAdminCannotRemoveThemselves() {
        signIn()
        val owner = other()
        val rid = room(owner, "他人房间")
        ws(rid, owner)
        enter(rid)
        Ui.waitFor("2人在线")
        // The owner makes the user an admin by API; the user's attempt to remove themselves is
        // refused with a message.
        post("add_admin", "room_id" to rid, "ciyuanxi_id" to owner, "target_ciyuanxi_id" to me)
        clickExact("管理员")
        Ui.waitFor("1/5")
        Ui.click("解除")
        Ui.waitFor("不能解除自己的管理员")
    }

    @Test
    fun leavingReturnsToTheLobbyAndToOnesOwnSong() {
        signIn()
        val owner = other()
        val rid = room(owner, "离场台")
        val x = ws(rid, owner)
        post("add_room_song", "room_id" to rid, "ciyuanxi_id" to owner, "song" to song("房间的歌"))
        app = Ui.launch()
        val mine = MusicPlayer.TrackInfo("我的歌", "我", "", "h-mine", 600, "i-mine",
            Ui.wav(RuntimeEnvironment.getApplication().cacheDir, "mine", 600).path)
        // The user's own song plays first, so leaving can be checked to bring it back.
        MusicPlayer.playQueue = listOf(mine)
        MusicPlayer.playTrackFromQueue(0)
        Ui.waitUntil { MusicPlayer.currentTrack == mine }
        enterRunning(rid)
        Ui.waitUntil { MusicPlayer.currentTrack?.name == "房间的歌" }
        clickExact("退出")
        // Leaving sends leave on the socket; the app then disconnects and ends room mode.
        pushed(x) { it.optString("msg_type") == "leave" }
        Ui.waitUntil { !Ui.has("退出") && Ui.has("搜索房主次惜号") }
        assertTrue(!TogetherWebSocketClient.isConnected && !MusicPlayer.isInRoom)
        // After leaving, the user's own track is current again.
        Ui.waitUntil { MusicPlayer.currentTrack == mine }
    }

    @Test
    fun suspendingShowsTheFloatingBallWhoseTapReturnsToTheRoom() {
        signIn()
        val owner = other()
        val rid = room(owner, "悬浮测试", cover = "http://rooms.example/files/cover.png")
        enter(rid)
        Ui.waitFor("悬浮测试")
        // 挂起 leaves the room view for the lobby while staying connected, and a floating ball
        // labelled 返回房间 shows.
        clickExact("挂起")
        Ui.waitFor("返回房间")
        assertTrue(Ui.has("听歌排行榜"))
        Ui.click("返回房间")
        Ui.waitUntil { !Ui.has("返回房间") && !Ui.has("听歌排行榜") }
        assertTrue(Ui.has("悬浮测试") && TogetherWebSocketClient.isConnected)
    }

    @Test
    fun closingTheRoomSendsTheOtherUserOut() {
        signIn()
        val owner = other()
        val rid = room(owner, "将关闭")
        enter(rid)
        Ui.waitFor("将关闭")
        // The owner closes the room by API. The user sees 房间已被关闭 and is sent to the lobby.
        post("close_room", "room_id" to rid, "ciyuanxi_id" to owner)
        Ui.waitFor("房间已被关闭")
        Ui.waitUntil { !Ui.has("将关闭") && Ui.has("听歌排行榜") }
    }
}
