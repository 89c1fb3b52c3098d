/*
 * Tests the Me tab and the account flows of MainActivity under Robolectric against Stubs:
 * registration, code and password login, password reset, account security, avatar and background,
 * TV login, playlists and sponsoring. Some tests also call AppApiService, AuthApi and SponsorApi
 * directly to check what the server holds. startStandIns starts Stubs and restores UserSession
 * before any launch. tearDown destroys the activity and logs out, so no session survives into the
 * next test. Tests drive the screen by text through Ui. toast waits on the newest Robolectric
 * toast, and stack reads the navigation state out of the Compose slot table, which lets a test
 * check or replace the page shown.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.google.zxing.client.android.Intents
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.ScreenTarget
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.util.Accounts
import xmkj.ciyuanximusic.ciyuanximeng.util.AppApiService
import xmkj.ciyuanximusic.ciyuanximeng.util.AuthApi
import xmkj.ciyuanximusic.ciyuanximeng.util.LocalPlaylistManager
import xmkj.ciyuanximusic.ciyuanximeng.util.SponsorApi
import xmkj.ciyuanximusic.ciyuanximeng.util.UserSession

/** The Me tab and the account: login, register, password reset, account security, TV login, playlists, sponsor. */
@RunWith(RobolectricTestRunner::class)
class MyPageTest {
    private var app: ActivityController<MainActivity>? = null
    /**
     * Throws if start was not called first.
     */
    private val activity get() = app!!.get()

    /**
     * Keeps the controller so tearDown can destroy it.
     */
    private fun start() = Ui.launch().also { app = it }

    @Before
    fun startStandIns() {
        Stubs.start()
        UserSession.init(RuntimeEnvironment.getApplication()) // as MainActivity does, for accounts signed in before it starts
    }

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        Ui.idle()
        // Runs even when the test never signed in.
        UserSession.logout()
    }

    /**
     * Only the newest toast is compared, so an earlier toast with the same text does not satisfy a
     * later wait.
     */
    private fun toast(text: String) = Ui.waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /**
     * For labels shown more than once, clicks the last node, in node order, whose whole text
     * matches.
     */
    private fun clickLast(text: String) = Ui.clickNode(Ui.nodes().last { Ui.textOf(it) == text })

    /**
     * Draws a solid 64×64 image. The avatar test redraws it with the same arguments and compares
     * the bytes with what the server returns.
     */
    private fun png(name: String, rgb: Int) = File(RuntimeEnvironment.getApplication().cacheDir, "$name.png").also {
        ImageIO.write(BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB).apply { for (x in 0 until 64) for (y in 0 until 64) setRGB(x, y, rgb) }, "png", it)
    }

    /** The shell's navigation stack (a remembered state of its composition), to see the page shown. */
    @Suppress("UNCHECKED_CAST")
    private fun stack(): MutableState<List<ScreenTarget>> {
        // Depth-first search of the view tree for the Compose host view.
        fun compose(v: View): View? = if (v is ViewRootForTest) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        // Reads a private field by reflection.
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        // The wrapped composition's original composition holds the slot table that the search
        // walks.
        val wrapped = compose(activity.window.decorView)!!.getTag(androidx.compose.ui.R.id.wrapped_composition_tag)
        val table = field(field(wrapped, "original"), "slotTable") as CompositionData
        // Depth-first over the composition groups for the first remembered MutableState whose list
        // starts with a ScreenTarget. An empty list never matches.
        fun find(g: CompositionGroup): Any? = g.data.firstOrNull { ((it as? MutableState<*>)?.value as? List<*>)?.firstOrNull() is ScreenTarget }
            ?: g.compositionGroups.firstNotNullOfOrNull(::find)
        // firstNotNullOf throws when no such state exists.
        return table.compositionGroups.firstNotNullOf(::find) as MutableState<List<ScreenTarget>>
    }

    private fun openAccountSecurity() {
        Ui.click("我的")
        Ui.click("设置")
        Ui.waitFor("账号与安全")
        clickLast("账号与安全")
    }

    /**
     * Waits for the id line, then checks that the name is shown and the login prompt is gone.
     */
    private fun header(name: String, cid: String) {
        Ui.waitFor("次惜号：$cid")
        assertTrue(Ui.has(name))
        assertFalse(Ui.has("点击登录"))
    }

    @Test
    fun loggedOutTheMeTabOffersLoginAndANewAccountLogsInWithItsPassword() {
        start()
        Ui.click("我的")
        Ui.click("点击登录")
        Ui.click("去注册")
        // The nanoTime-based suffix gives a username not taken by earlier runs against the same
        // server.
        val name = "u${System.nanoTime() % 1_000_000_000}"
        // The second argument selects which text field receives the text.
        Ui.type(name, 0)
        Ui.type("$name@mail.example", 1)
        // The verification code is taken from Accounts.printedCode around the send and its toast.
        val code = Accounts.printedCode { Ui.click("发送验证码"); toast("验证码已发送") }
        Ui.type(code, 2)
        // A five-character password must be refused before any request goes out.
        Ui.type("abc12", 3); Ui.type("abc12", 4)
        Ui.click("注 册")
        toast("密码长度至少6位")
        Ui.type("secret1", 3); Ui.type("secret1", 4)
        Ui.click("注 册")
        toast("注册成功")
        Ui.waitFor("欢迎回来")
        // what the server holds for the account by now: listening time reported, an avatar uploaded
        val me = AppApiService.userLogin(name, "secret1").data!!
        val cid = me.getString("ciyuanxi_id")
        // 3725 s is 1 h 2 min 5 s, which the header later shows as 1小时2分钟 with the seconds
        // dropped; the 7 unique songs show as 7首.
        Stubs.post("api.stats.example", "report_listen_stats", "{\"ciyuanxi_id\":\"$cid\",\"listen_duration\":3725,\"unique_songs_count\":7}")
        assertTrue(AuthApi.uploadAvatar(cid, me.getString("token"), png("face", 0x33CC66).path).success)
        // Only the password field is filled, so the login page still holds the username from
        // registration.
        Ui.type("wrong-password", 1)
        Ui.click("登 录")
        toast("账号或密码错误")
        Ui.type("secret1", 1)
        Ui.click("登 录")
        header(name, cid)
        assertTrue(Ui.has("1小时2分钟") && Ui.has("7首") && Ui.has("头像"))
    }

    @Test
    fun aPasswordWithAQuoteAndABackslashRegistersLogsInAndResets() {
        val name = "u${System.nanoTime() % 1_000_000_000}"
        val email = "$name@mail.example"
        val code = Accounts.printedCode { AppApiService.sendVerifyCode(email) }
        assertTrue(AppApiService.register(name, "se\"cr\\et1", email, code).success)
        assertTrue(AppApiService.userLogin(name, "se\"cr\\et1").success)
        // The reset_password purpose requests a code for a password reset rather than for
        // registration.
        val reset = Accounts.printedCode { AppApiService.sendVerifyCode(email, "reset_password") }
        assertTrue(AppApiService.resetPassword(email, reset, "n\"ew\\pw2").success)
        assertTrue(AppApiService.userLogin(name, "n\"ew\\pw2").success)
    }

    @Test
    fun logsInWithAnEmailCodeAndLoggingOutEmptiesTheHeader() {
        // The account is created but not signed in, so the Me tab still offers login.
        val me = Accounts.register()
        start()
        Ui.click("我的")
        Ui.click("点击登录")
        Ui.click("验证码登录")
        // Field 0 takes the account's email for the code login.
        Ui.type(me.getString("email"), 0)
        val code = Accounts.printedCode { Ui.click("发送验证码"); toast("验证码已发送") }
        Ui.type(code, 1)
        Ui.click("登 录")
        header(me.getString("username"), me.getString("ciyuanxi_id"))
        Ui.click("设置")
        Ui.waitFor("账号与安全")
        clickLast("账号与安全")
        Ui.click("退出登录")
        Ui.waitFor("登录后可用") // back on Settings, logged out
        Ui.click("←")
        Ui.waitFor("点击登录")
        // Neither the name nor the id line may remain after logout.
        assertFalse(Ui.has(me.getString("username")) || Ui.has("次惜号"))
    }

    @Test
    fun forgetPasswordResetsItAndTheNewOneLogsIn() {
        val me = Accounts.register()
        start()
        Ui.click("我的")
        Ui.click("点击登录")
        Ui.click("忘记密码？")
        Ui.type(me.getString("email"), 0)
        val code = Accounts.printedCode { clickLast("获取验证码"); toast("验证码已发送") }
        Ui.type(code, 1)
        // Five characters, so the reset must be refused with the minimum-length toast.
        Ui.type("short", 2); Ui.type("short", 3)
        clickLast("重置密码")
        toast("密码长度至少6位")
        Ui.type("secret9", 2); Ui.type("secret9", 3)
        clickLast("重置密码")
        toast("密码修改成功")
        // Success returns to the login page, and the reset form must be gone.
        Ui.waitUntil { Ui.has("欢迎回来") && !Ui.has("重置您的登录密码") }
        // Email and the new password in the login fields.
        Ui.type(me.getString("email"), 0)
        Ui.type("secret9", 1)
        Ui.click("登 录")
        header(me.getString("username"), me.getString("ciyuanxi_id"))
    }

    @Test
    fun accountSecurityChangesUsernameSignatureAndPassword() {
        // A second account created at the server owns the name that the check must report as
        // taken.
        val taken = JSONObject(Stubs.newUser("taken${System.nanoTime() % 1_000_000}")).getString("username")
        Accounts.signIn()
        start()
        openAccountSecurity()
        Ui.click("修改用户名")
        Ui.type(taken, 0)
        Ui.click("检查用户名是否可用")
        Ui.waitFor("用户名已被使用")
        Ui.click("保存")
        // Saving with a taken name is refused too, not only the check.
        toast("用户名已被使用")
        val name = "new${System.nanoTime() % 1_000_000}"
        Ui.type(name, 0)
        Ui.click("检查用户名是否可用")
        Ui.waitFor("可用")
        Ui.click("保存")
        toast("保存成功")
        Ui.click("修改个性签名")
        Ui.type("今天也要好好听歌", 0)
        Ui.click("保存")
        Ui.waitFor("修改密码")
        Ui.click("修改密码")
        // Fields are current, new and repeated password; secret1 is taken as the current password
        // of the account that Accounts.signIn creates.
        Ui.type("secret1", 0); Ui.type("secret2", 1); Ui.type("secret2", 2)
        Ui.click("保存")
        toast("密码修改成功")
        val info = AuthApi.getUserInfo(UserSession.ciyuanxiId, UserSession.token).data!!
        // The server and the local session must both hold the new name and signature.
        assertEquals(name to "今天也要好好听歌", info.getString("username") to info.getString("signature"))
        assertEquals(name to "今天也要好好听歌", UserSession.username to UserSession.signature)
        assertTrue(AppApiService.userLogin(name, "secret2").success)
    }

    @Test
    fun avatarAndBackgroundUploadAndShowAndTheBlurApplies() {
        Accounts.signIn()
        start()
        openAccountSecurity()
        Ui.click("头像与背景")
        // Each triple holds the button, the picked image and the toast expected on success.
        for ((button, image, done) in listOf(Triple("更换头像", png("a", 0xFF3366), "头像更新成功"), Triple("更换背景", png("b", 0x3366FF), "背景更新成功"))) {
            Ui.click(button)
            val pick = shadowOf(activity).nextStartedActivityForResult
            // The picker must be a generic content chooser; it is answered with a file URI of the
            // drawn image.
            assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
            shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
            toast(done)
        }
        // The server must serve back exactly the uploaded bytes.
        assertArrayEquals(png("a", 0xFF3366).readBytes(), URL(UserSession.avatarUrl).readBytes())
        assertArrayEquals(png("b", 0x3366FF).readBytes(), URL(UserSession.backgroundUrl).readBytes())
        // The first node with a progress action is taken as the blur slider; setting 12 must
        // update the session and the label.
        val slider = Ui.nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        slider.config[SemanticsActions.SetProgress].action!!.invoke(12f)
        Ui.idle()
        toast("模糊度已更新")
        assertEquals(12f, UserSession.backgroundBlur)
        assertTrue(Ui.has("当前：12dp"))
        // Resets the stack to Home(3) and expects the avatar and background images there.
        stack().value = listOf(ScreenTarget.Home(3))
        Ui.waitUntil { Ui.has("头像") && Ui.has("背景") }
    }

    @Test
    fun theQrScanPageConfirmsATvLoginCode() {
        val me = Accounts.signIn()
        // Granted first so that the scan button launches the scanner.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        start()
        Ui.click("扫一扫")
        val scan = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intents.Scan.ACTION, scan.intent.action)
        // The scanned text carries surrounding spaces; the confirmation page must still accept the
        // code.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, " tv-login-4711 "))
        Ui.waitFor("将把账号「${me.getString("username")}」登录到 TV 端")
        clickLast("确认登录")
        Ui.waitFor("TV 端登录成功啦~")
        // the stand-in holds the code as used
        assertEquals("二维码已失效，请重新扫码", AppApiService.confirmTvLogin("tv-login-4711", me.getString("ciyuanxi_id")).msg)
    }

    @Test
    fun playlistsCreatedFromTheSheetAreListed() {
        Accounts.signIn()
        start()
        Ui.click("我的")
        // One local and one cloud playlist, each with its success toast.
        for ((type, name, done) in listOf(Triple("本地歌单", "夜晚", "本地歌单创建成功"), Triple("云端歌单", "通勤", "云端歌单创建成功"))) {
            Ui.click("新建歌单")
            Ui.click(type)
            Ui.type(name, 0)
            Ui.click("创建新歌单")
            toast(done)
            // Waits for the new name to be listed and for the type sheet to have closed.
            Ui.waitUntil { Ui.has(name) && !Ui.has("歌单类型") }
        }
        Ui.click("通勤")
        // The top of the stack must be the cloud playlist's detail page.
        val top = stack().value.last() as ScreenTarget.PlaylistDetail
        assertEquals(true to "通勤", top.isCloud to top.playlistName)
    }

    @Test
    fun everyEntryOfTheMeTabOpensItsPage() {
        // Created before launch so the Me tab lists it.
        LocalPlaylistManager.init(RuntimeEnvironment.getApplication())
        val local = LocalPlaylistManager.createPlaylist("晨跑", "", "")
        start()
        Ui.click("我的")
        // Each entry text with the page it must push; PlaylistDetail is compared by value with the
        // local id, false and the name.
        for ((entry, target) in listOf("点击登录" to ScreenTarget.Login, "设置" to ScreenTarget.Settings,
            "下载管理" to ScreenTarget.DownloadManager, "最近播放" to ScreenTarget.RecentPlay,
            "导入歌单" to ScreenTarget.ExternalPlaylistImport(), "母带下载券" to ScreenTarget.MasterQuotaUsage,
            "双链实验室" to ScreenTarget.DualChannelLab, "晨跑" to ScreenTarget.PlaylistDetail(local, false, "晨跑"))) {
            Ui.waitFor(entry)
            Ui.click(entry)
            // The target must be on top of the stack and the Me tab content no longer shown.
            Ui.waitUntil { stack().value.last() == target && !Ui.has("我的歌单") }
            // Pops the pushed page so the next entry is clicked from the Me tab.
            stack().value = stack().value.dropLast(1)
        }
    }

    @Test
    fun sponsoringCreatesAnOrderThatStaysUnpaid() {
        Accounts.signIn()
        start()
        Ui.click("我的")
        Ui.click("设置")
        Ui.waitFor("赞助作者")
        Ui.click("赞助作者")
        Ui.type("6", 0)
        Ui.click("微信支付")
        Ui.click("赞助 6 元")
        Ui.waitFor("订单号：")
        // The order number is read from the shown text.
        val no = Ui.texts().first { it.startsWith("订单号：") }.removePrefix("订单号：")
        // The payment page opens with that order number in its path.
        assertEquals(Uri.parse("https://api.musicapp.example/pay/$no"), shadowOf(activity).nextStartedActivity.data)
        // Nothing pays the order, so the server still reports it as pending.
        assertEquals("pending", runBlocking { SponsorApi.queryOrder(no) }.status)
    }
}
