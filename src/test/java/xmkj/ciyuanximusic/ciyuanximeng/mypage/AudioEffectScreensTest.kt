/*
 * Launches MainActivity and opens the system-effect screen, the native effect screen or the
 * dual-channel lab as a user would. It moves their switches and sliders through semantics actions,
 * then checks the effects held in AudioEffectsController's private fields, the JSON from
 * CiyuanxiNativeAudioEffectController.getProcessingParams, and what AudioEffectSettings stored.
 * remembered() reads the Compose slot table by reflection to find the lab's ExoPlayer states and
 * DualChannelAudioProcessor instances, and lab() runs those players' playback loopers while
 * waiting. tearDown destroys the activity and clears MusicPlayer.currentTrack, which one test
 * sets.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.media.audiofx.BassBoost
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.runBlocking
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
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity
import xmkj.ciyuanximusic.ciyuanximeng.Ui
import xmkj.ciyuanximusic.ciyuanximeng.player.AudioEffectsController
import xmkj.ciyuanximusic.ciyuanximeng.player.CiyuanxiNativeAudioEffectController
import xmkj.ciyuanximusic.ciyuanximeng.player.DualChannelAudioProcessor
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.AudioEffectSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.SourceStatusApi

/** 惜梦音效 (system effects), 次惜音效实验室 (native engine) and the dual-channel lab. */
@RunWith(RobolectricTestRunner::class)
class AudioEffectScreensTest {
    private var app: ActivityController<MainActivity>? = null
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * Also stores the controller, so tearDown and the restart in the first test can reach the
     * current activity.
     */
    private fun start() = Ui.launch().also { app = it }

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        Ui.idle()
        // Cleared so a track set by one test does not show in the next.
        MusicPlayer.currentTrack = null
    }

    /** Every value the activity's composition remembers: the shell's stack, the lab's players and processors. */
    private fun remembered(): List<Any?> {
        // Depth-first search of the view tree for the first ViewRootForTest, which hosts the
        // Compose content.
        fun compose(v: View): View? = if (v is ViewRootForTest) v else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { compose(g.getChildAt(it)) } }
        fun field(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        // The wrapped composition is read from the view's tag; its private original field and that
        // object's slotTable are then reached by reflection.
        val wrapped = compose(app!!.get().window.decorView)!!.getTag(androidx.compose.ui.R.id.wrapped_composition_tag)
        // Takes each group's own slot data plus that of every nested group, so values remembered
        // at any depth are listed.
        fun all(g: CompositionGroup): List<Any?> = g.data.toList() + g.compositionGroups.flatMap(::all)
        return (field(field(wrapped, "original"), "slotTable") as CompositionData).compositionGroups.flatMap(::all)
    }

    /** Opens an effect screen through its row in Settings, as a user would. */
    private fun open(row: String) {
        Ui.click("我的")
        Ui.click("设置")
        Ui.waitFor("默认播放音质")
        // Scrolls the first scrollable node by 300 pixels per step, at most 25 times, stopping
        // once the row is present; the click below fails if it never appears.
        repeat(25) {
            if (Ui.has(row)) return@repeat
            Ui.nodes().first { it.config.getOrNull(SemanticsActions.ScrollBy) != null }.config[SemanticsActions.ScrollBy].action!!(0f, 300f)
            Ui.idle(3)
        }
        Ui.click(row)
        Ui.idle(40)
    }

    /**
     * Finds the node that both accepts SetProgress and carries the label text.
     */
    private fun slider(label: String) = Ui.nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null && Ui.textOf(it) == label }

    private fun slide(label: String, value: Int) {
        slider(label).config[SemanticsActions.SetProgress].action!!.invoke(value.toFloat())
        Ui.idle()
    }

    /**
     * Reads the slider's current value from its range info, truncated to an int.
     */
    private fun shown(label: String) = slider(label).config[SemanticsProperties.ProgressBarRangeInfo].current.toInt()

    /** The system effect AudioEffectsController holds in [field]. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> effect(field: String) = AudioEffectsController::class.java.getDeclaredField(field).apply { isAccessible = true }.get(AudioEffectsController) as T

    private fun params() = JSONObject(CiyuanxiNativeAudioEffectController.getProcessingParams())

    @Test
    fun systemEffectsFollowTheSwitchSlidersEqAndPresetAndTheirSettingsOutlastARestart() {
        start()
        open("惜梦音效")
        Ui.waitFor("音效总开关")
        // Robolectric's Equalizer reports a 0..0 mB band range; a device reports about ±1500
        for ((name, mB) in listOf("eqMinLevel" to -1500, "eqMaxLevel" to 1500))
            // With these limits in place, EQ slider steps map to millibels, as the band checks
            // below show.
            AudioEffectsController::class.java.getDeclaredField(name).apply { isAccessible = true }.setInt(AudioEffectsController, mB)
        Ui.click("音效总开关")
        assertFalse(effect<BassBoost>("bassBoost").enabled || AudioEffectSettings.isEffectEnabled(context))
        Ui.click("音效总开关")
        assertTrue(effect<Equalizer>("equalizer").enabled && AudioEffectSettings.isSystemEngineActive(context))
        for ((label, value) in listOf("低音增强" to 40, "环绕" to 30, "混响" to 20, "响度" to 50, "250Hz" to 6)) slide(label, value)
        // Checked mapping: slider 40 gives a strength of 400, 30 gives 300, reverb 20 gives a
        // level of 200, loudness 50 gives a target gain of 1500, and the 250Hz band at 6 gives 600
        // mB on band 3.
        assertEquals(listOf(400, 300, 200, 1500, 600), listOf(effect<BassBoost>("bassBoost").roundedStrength.toInt(), effect<Virtualizer>("virtualizer").roundedStrength.toInt(),
            effect<EnvironmentalReverb>("environmentalReverb").reverbLevel.toInt(), effect<LoudnessEnhancer>("loudnessEnhancer").targetGain.toInt(), effect<Equalizer>("equalizer").getBandLevel(3).toInt()))
        Ui.click("深海低语")
        // The preset puts band 0 at 1000 mB, matching the first entry, 10, in the stored band list
        // checked after the restart.
        assertEquals(1000, effect<Equalizer>("equalizer").getBandLevel(0).toInt())

        // After a full destroy and a fresh launch, the values can only come back from what
        // AudioEffectSettings stored.
        app!!.pause().stop().destroy()
        start()
        open("惜梦音效")
        Ui.waitFor("音效总开关")
        // The preset has replaced the manual 250Hz value: 32Hz shows 10 and 1kHz shows -2, entries
        // 0 and 5 of the preset's bands.
        assertEquals(listOf(40, 30, 20, 50, 10, -2), listOf("低音增强", "环绕", "混响", "响度", "32Hz", "1kHz").map(::shown))
        assertEquals("深海低语" to listOf(10f, 8f, 4f, 2f, 0f, -2f, -2f, -1f, 0f, 1f),
            AudioEffectSettings.getSelectedEffectName(context) to AudioEffectSettings.getEqBandsList(context))
    }

    @Test
    fun theNativeEngineTakesTheSwitchSlidersEqAndPreset() {
        start()
        open("次惜音效实验室")
        Ui.waitFor("C++ 原生引擎")
        Ui.click("C++ 原生引擎")
        assertTrue(params().getBoolean("enabled") && AudioEffectSettings.isNativeCppEngineActive(context))
        for ((label, value) in listOf("低音增强" to 40, "环绕" to 30, "混响" to 20, "响度" to 50, "1kHz" to 6)) slide(label, value)
        val p = params()
        // The native params keep the raw slider values with no scaling; eqBands index 5 is the
        // 1kHz band.
        assertEquals(listOf(40, 30, 20, 50, 6), listOf("bassBoost", "virtualizer", "reverbWet", "loudnessGain").map(p::getInt) + p.getJSONArray("eqBands").getInt(5))
        assertEquals(40, AudioEffectSettings.getBassBoost(context))
        Ui.click("澎湃低音")
        // The preset replaces the whole eqBands array, including the 1kHz value set just before.
        assertEquals("澎湃低音" to "[10,8,4,2,0,-2,-2,-1,0,1]", params().let { it.getString("presetName") to it.getJSONArray("eqBands").toString() })
        assertEquals("澎湃低音", AudioEffectSettings.getSelectedEffectName(context))
        Ui.click("C++ 原生引擎")
        // The second tap turns the engine off both in the native params and in the stored setting.
        assertFalse(params().getBoolean("enabled") || AudioEffectSettings.isNativeCppEngineActive(context))
    }

    @Test
    fun theNativeScreenSwitchesOneMasterModeAtATime() {
        start()
        open("次惜音效实验室")
        Ui.waitFor("次惜·全景母带")
        // Lists which of the five master-mode flags are true in the current params.
        fun on() = params().let { p -> listOf("masterMode", "zhenMasterMode", "panoramaMasterMode", "aiMasterMode", "exclusiveAiMasterMode").filter(p::getBoolean) }
        // Each card tap must leave only its own mode on, so picking a new card turns the previous
        // one off.
        for ((card, mode) in listOf("次惜·臻母带" to "zhenMasterMode", "次惜母带" to "masterMode", "次惜·独家AI母带" to "exclusiveAiMasterMode")) {
            Ui.click(card)
            assertEquals(listOf(mode), on())
        }
        Ui.click("次惜·独家AI母带")
        // Tapping the active card again turns every mode off.
        assertEquals(emptyList<String>(), on())
    }

    /**
     * Players are found as values of remembered MutableStates.
     */
    private fun players() = remembered().mapNotNull { (it as? MutableState<*>)?.value as? ExoPlayer }

    /** Both ears started (Robolectric's AudioTrack takes the audio at once, so they may have ended already). */
    private fun played() = players().all { it.playWhenReady && (it.isPlaying || it.playbackState == Player.STATE_ENDED) }

    /** Waits, running the lab players' playback threads, until [cond]. */
    private fun lab(cond: () -> Boolean) = Ui.waitUntil(20) { players().forEach { shadowOf(it.playbackLooper).idle() }; cond() }

    private fun find(ear: String, keyword: String, song: String) {
        Ui.click(ear)
        Ui.type(keyword)
        Ui.clickNode(Ui.nodes().first { Ui.textOf(it) == "搜索" })
        Ui.waitFor(song)
    }

    private fun pick(ear: String, keyword: String, song: String) {
        find(ear, keyword, song)
        Ui.click(song)
        // Waits until the loading text is gone, meaning the pick has resolved.
        Ui.waitUntil { !Ui.has("加载中") }
    }

    private fun openLab() {
        start()
        Ui.click("我的")
        Ui.click("双链实验室")
        Ui.waitFor("左耳")
    }

    @Test
    fun aLeftAndARightSongPlayTogetherThroughTheirProcessorsAndTheQualityMenuReloadsBoth() {
        openLab()
        pick("左耳", "林夕月", "星河入梦")
        pick("右耳", "白鹿鸣", "纸飞机")
        Ui.clickNode(Ui.nodes().first { Ui.textOf(it) == "播放" })
        // Both ears need their own player before the processors are inspected.
        lab { players().size == 2 && played() }
        val ears = remembered().filterIsInstance<DualChannelAudioProcessor>()
        // Slot-table order yields the left-ear processor first and the right-ear one second.
        assertEquals(listOf(true, false), ears.map { it.isLeftEar })
        assertTrue(ears.all { it.isActive })
        val before = players()
        Ui.click("音质：高品质")
        Ui.click("无损")
        // Changing the quality must replace both players; none of the earlier instances may
        // remain.
        lab { players().none { it in before } && played() }
        assertTrue(Ui.has("音质：无损"))
    }

    @Test
    fun anEarWhoseSongHasNoPlayUrlSaysSoAndTheLabWaitsForIt() {
        openLab()
        pick("左耳", "林夕月", "星河入梦")
        find("右耳", "白鹿鸣", "纸飞机")
        // With this system property set, the tap on the right ear's song must end in the
        // no-play-address message.
        System.setProperty("stubs.sourcesOff", "kg")
        try {
            Ui.click("纸飞机")
            Ui.waitFor("无法获取播放地址")
        } finally {
            System.clearProperty("stubs.sourcesOff")
            // Clearing the property and refreshing SourceStatusApi's status map let later tests
            // see the sources as available again.
            runBlocking { SourceStatusApi.getSourceStatusMap() }
        }
        // With one ear still empty, the lab keeps asking for a song for each ear.
        assertTrue(Ui.has("请为两只耳朵各选一首歌"))
    }

    @Test
    fun theMiniPlayerStaysHiddenWhileTheLabIsOpen() {
        // A current track makes the mini player show its title on the My page.
        MusicPlayer.currentTrack = MusicPlayer.TrackInfo("旧歌", "歌手", "", "h-旧歌", 600, "i-旧歌")
        start()
        Ui.click("我的")
        Ui.waitFor("旧歌")
        Ui.click("双链实验室")
        // Opening the lab must both hide the mini player and make MusicPlayer report being in the
        // lab; going back reverses both.
        Ui.waitUntil { MusicPlayer.isInDualChannelLab() && !Ui.has("旧歌") }
        Ui.click("返回")
        Ui.waitUntil { !MusicPlayer.isInDualChannelLab() && Ui.has("旧歌") }
    }
}
