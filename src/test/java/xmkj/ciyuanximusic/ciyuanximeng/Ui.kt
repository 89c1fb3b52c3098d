package xmkj.ciyuanximusic.ciyuanximeng

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import stubs.Stubs
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import java.io.File
import java.io.RandomAccessFile
import java.util.concurrent.TimeUnit
import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.EmptyCoroutineContext

/** Test helpers over the Compose semantics trees of every window (activity, dialogs, sheets). */
object Ui {
    private fun windowViews(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isAttachedToWindow }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    fun nodes(): List<SemanticsNode> = windowViews().flatMap(::composeRoots)
        .flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = false) }

    fun textOf(n: SemanticsNode): String = listOfNotNull(
        n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        n.config.getOrNull(SemanticsProperties.EditableText)?.text,
        n.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
    ).joinToString(" ")

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().map(::textOf).filter { it.isNotBlank() }

    fun has(text: String) = texts().any { text in it }

    fun find(text: String): SemanticsNode = nodes().firstOrNull { text in textOf(it) }
        ?: throw AssertionError("no node with \"$text\" among ${texts()}")

    fun findTag(tag: String): SemanticsNode = nodes().firstOrNull { it.config.getOrNull(SemanticsProperties.TestTag) == tag }
        ?: throw AssertionError("no node tagged $tag")

    /** Runs the click action of the node holding [text], or of its nearest clickable ancestor. */
    fun click(text: String) = clickNode(find(text))

    fun clickNode(node: SemanticsNode) {
        var n: SemanticsNode? = node
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        val action = n?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("\"${textOf(node)}\" is not clickable")
        action.invoke()
        idle()
    }

    /** Types into the [index]th text field on screen. */
    fun type(value: String, index: Int = 0) {
        val field = nodes().filter { it.config.getOrNull(SemanticsActions.SetText) != null }.getOrNull(index)
            ?: throw AssertionError("no text field $index")
        field.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(value))
        idle()
    }

    /** Advances the main and playback loopers in frame steps (Robolectric's AudioTrack takes audio at once, so tracks end fast). */
    fun idle(frames: Int = 20) = repeat(frames) {
        MusicPlayer._exoPlayer?.let { shadowOf(it.playbackLooper).idle() }
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        // Robolectric's windows are never drawn, and Compose lays out changed nodes only when drawn
        windowViews().flatMap(::composeRoots).forEach { if (it.hasPendingMeasureOrLayout) it.measureAndLayoutForTest() }
        Thread.sleep(2)
    }

    /** Starts the stand-ins and the app as Android would (CiyuanxiApp, then MainActivity) and waits for its shell. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        Stubs.start()
        unstickComposeDispatchers()
        // Paused before the start: the Home tab's room lobby runs endless animations (its notice strip)
        ShadowChoreographer.setPaused(true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        waitUntil(20) { controller.get().isInitialized }
        idle(40)
        return controller
    }

    /**
     * Robolectric clears the main looper and Choreographer queues between tests, while Compose's
     * UI dispatchers (static) still believe their last dispatch is scheduled and never post again.
     */
    private fun unstickComposeDispatchers() {
        mainThreadKeepsItsVsync()
        listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread).map { it[ContinuationInterceptor] as AndroidUiDispatcher }
            .distinct().forEach { d ->
                for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch"))
                    AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(d, false)
                d.dispatch(EmptyCoroutineContext, Runnable {})
            }
    }

    /**
     * In paused mode Robolectric hands each vsync to the first display receiver that sees the clock
     * pass it, and media3 keeps a Choreographer on its own thread (video frame release) from the
     * first player made in the JVM: drop the other threads' receivers so the main thread gets its frames.
     */
    private fun mainThreadKeepsItsVsync() {
        val listeners = Class.forName("org.robolectric.shadows.ShadowPausedSystemClock").getDeclaredField("staticListeners")
            .apply { isAccessible = true }.get(null) as MutableList<*>
        val native = Class.forName("org.robolectric.shadows.ShadowDisplayEventReceiver\$NativeDisplayEventReceiver")
        val ref = native.getDeclaredField("receiverRef").apply { isAccessible = true }
        val queue = android.view.DisplayEventReceiver::class.java.getDeclaredField("mMessageQueue").apply { isAccessible = true }
        val main = android.os.Looper.getMainLooper().queue
        synchronized(listeners) {
            listeners.removeAll { l ->
                val receiver = l!!.javaClass.declaredFields.map { it.isAccessible = true; it.get(l) }.firstOrNull { native.isInstance(it) }
                val r = receiver?.let { (ref.get(it) as java.lang.ref.WeakReference<*>).get() }
                r != null && queue.get(r) !== main
            }
        }
    }

    /** Dispatches a touch gesture through the window's root view at the given window points. */
    fun touch(vararg points: Pair<Float, Float>) {
        val root = windowViews().flatMap(::composeRoots).first().view
        val down = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            root.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16L, action, x, y, 0))
            idle(1)
        }
        val (x, y) = points.last()
        root.dispatchTouchEvent(MotionEvent.obtain(down, down + points.size * 16L, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** A silent 16-bit mono 8 kHz PCM WAV of [seconds] in the app's cache. */
    fun wav(dir: File, name: String, seconds: Int): File = File(dir, "$name.wav").also { file ->
        val bytes = 8000 * 2 * seconds
        RandomAccessFile(file, "rw").use { f ->
            fun int(v: Int, n: Int) = repeat(n) { f.write(v shr (8 * it)) }
            f.writeBytes("RIFF"); int(36 + bytes, 4); f.writeBytes("WAVEfmt "); int(16, 4); int(1, 2); int(1, 2)
            int(8000, 4); int(16000, 4); int(2, 2); int(16, 2); f.writeBytes("data"); int(bytes, 4)
            f.setLength(44L + bytes)
        }
    }

    /** Idles until [cond] holds, for at most [seconds] of real time. */
    fun waitUntil(seconds: Int = 10, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!cond()) {
            if (System.currentTimeMillis() > end) throw AssertionError("timed out; screen shows ${texts()}")
            idle(5)
            Thread.sleep(20)
        }
    }

    fun waitFor(text: String, seconds: Int = 10) = waitUntil(seconds) { has(text) }

    /** Draws every window into one PNG (needs @GraphicsMode(NATIVE)). */
    fun screenshot(file: File) {
        val views = windowViews()
        val w = views.maxOf { it.width }.coerceAtLeast(1)
        val h = views.maxOf { it.height }.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.forEach { v ->
            val lp = v.layoutParams as? android.view.WindowManager.LayoutParams
            val gravity = lp?.gravity ?: 0
            val dy = when (gravity and android.view.Gravity.VERTICAL_GRAVITY_MASK) {
                android.view.Gravity.BOTTOM -> h - v.height
                android.view.Gravity.TOP -> 0
                else -> (h - v.height) / 2
            }
            val dx = (w - v.width) / 2
            canvas.save(); canvas.translate(dx.toFloat(), dy.toFloat()); v.draw(canvas); canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
