package xmkj.ciyuanximusic.ciyuanximeng

import android.content.Intent
import android.net.Uri
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start (README): starts the stand-ins of stubs/, launches the app under Robolectric as a
 * user's tap would (with -Dstart.uri=... as a link instead), lets it settle, prints the texts on
 * screen and saves target/start.png. Not a test: surefire runs it only when named with -Dtest.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val uri = System.getProperty("start.uri")
        val intent = Intent(Intent.ACTION_MAIN).takeIf { uri == null } ?: Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        val app = Ui.launch(intent.setClassName("xmkj.ciyuanximusic.ciyuanximeng", MainActivity::class.java.name))
        Ui.idle(120)
        println("== on screen ==")
        Ui.texts().forEach(::println)
        Ui.screenshot(File("target/start.png"))
        println("== saved target/start.png ==")
        app.pause().stop().destroy()
    }
}
