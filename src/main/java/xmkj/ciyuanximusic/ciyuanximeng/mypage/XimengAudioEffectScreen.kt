/*
 * Shows the system sound-effect screen and holds the card, slider and layout helpers it is built
 * from. On first composition the screen reads the master switch, the chosen preset and the
 * equalizer gains from AudioEffectSettings into local state, and attaches AudioEffectsController
 * to the player's audio session if it is not attached yet. Every control then follows the same
 * order: call AudioEffectsController, save to AudioEffectSettings, then update the local state
 * that drives the UI. EffectParamsCard passes positions in effectParams to the screen, and the
 * screen maps them onto systemSetters. So those two lists must keep the same order and the same
 * length.
 */
package xmkj.ciyuanximusic.ciyuanximeng.mypage

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.HighQuality
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Piano
import androidx.compose.material.icons.filled.Speaker
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.SurroundSound
import androidx.compose.material.icons.filled.Waves
import androidx.compose.material.icons.filled._3dRotation
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import xmkj.ciyuanximusic.ciyuanximeng.player.AudioEffectsController
import xmkj.ciyuanximusic.ciyuanximeng.player.CiyuanxiNativeAudioEffectController
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.AudioEffectSettings

/** The presets of AudioEffectsController that this screen offers, one card each. */
private val ximengEffects = listOf(
    SoundEffect("次元回响", "沉浸声场", "声音从四面八方包裹而来", "surround", isFree = true, tag = "热门"),
    SoundEffect("星海幻梦", "空灵宽广", icon = "wave", isFree = true),
    SoundEffect("初音絮语", "人声清透", icon = "mic", accentColor = DreamPink),
    SoundEffect("樱瓣环绕", "环绕包裹", icon = "DTS", accentColor = DreamPink),
    SoundEffect("神谕调音", "AI 智能调音", icon = "AI", tag = "AI"),
    SoundEffect("次元穿透", "3D 立体", icon = "3D"),
    SoundEffect("幻灵近耳", "临场人声", icon = "mic", accentColor = DreamPink),
    SoundEffect("次元共鸣", "耳机增强", icon = "headset", accentColor = DreamBlue),
    SoundEffect("月华音乐厅", "音乐厅混响", icon = "hall", category = "场景", accentColor = DreamBlue),
    SoundEffect("琉璃现场", "现场 HIFI", icon = "HIFI", category = "场景", accentColor = DreamBlue),
    SoundEffect("月光守护", "夜间柔和", "削减低频，适合睡前", "moon", category = "场景", accentColor = DreamBlue),
    SoundEffect("深海低语", "深沉低音", icon = "bass", category = "低音", accentColor = AccentGold),
    SoundEffect("心跳节拍", "动感节拍", icon = "beat", category = "低音", accentColor = AccentGold),
    SoundEffect("雷电脉冲", "电子舞曲", icon = "bolt", category = "低音", accentColor = AccentGold),
    SoundEffect("龙吟低炮", "超重低音", icon = "speaker", category = "低音", accentColor = AccentGold)
)

/** The effect strengths (0..100) both effect screens adjust: label, stored value, where it goes. */
internal class EffectParam(val label: String, val get: (Context) -> Int, val save: (Context, Int) -> Unit)

/**
 * EffectParamsCard passes a position in this list, and XimengAudioEffectScreen uses that position
 * to index systemSetters. An entry added here needs a setter at the same position there, or moving
 * its slider throws IndexOutOfBounds.
 */
internal val effectParams = listOf(
    EffectParam("低音增强", AudioEffectSettings::getBassBoost, AudioEffectSettings::setBassBoost),
    EffectParam("环绕", AudioEffectSettings::getVirtualizer, AudioEffectSettings::setVirtualizer),
    EffectParam("混响", AudioEffectSettings::getReverbWet, AudioEffectSettings::setReverbWet),
    EffectParam("响度", AudioEffectSettings::getLoudnessGain, AudioEffectSettings::setLoudnessGain),
    EffectParam("房间大小", AudioEffectSettings::getReverbRoomSize, AudioEffectSettings::setReverbRoomSize),
    EffectParam("混响阻尼", AudioEffectSettings::getReverbDamping, AudioEffectSettings::setReverbDamping)
)

/**
 * The order matches effectParams entry for entry: bass boost, virtualizer, reverb wet, loudness,
 * room size, damping. A slider's value reaches the controller only through this position match.
 */
private val systemSetters = listOf<(Int) -> Unit>(
    AudioEffectsController::setBassBoost, AudioEffectsController::setVirtualizer, AudioEffectsController::setReverbWet,
    AudioEffectsController::setLoudnessGain, AudioEffectsController::setReverbRoomSize, AudioEffectsController::setReverbDamping
)

/** 惜梦音效: the system effects (AudioEffectsController) on the player's audio session. */
@Composable
fun XimengAudioEffectScreen(onBack: () -> Unit) {
    // The three states below are read from AudioEffectSettings once, when the screen first
    // composes. Changes saved by other code while the screen is open do not show here.
    val context = LocalContext.current
    val enabled = remember { mutableStateOf(AudioEffectSettings.isEffectEnabled(context)) }
    val selected = remember { mutableStateOf(AudioEffectSettings.getSelectedEffectName(context)) }
    val bands = remember { mutableStateOf(AudioEffectSettings.getEqBandsList(context)) }

    // Opened before anything has played: the effects attach to the player's session now
    LaunchedEffect(Unit) {
        // When no player exists the session falls back to 0, and nothing is attached. init runs
        // only when the controller is not set up yet and the session is real, so reopening the
        // screen does not attach a second time.
        val session = MusicPlayer._exoPlayer?.audioSessionId ?: 0
        if (!AudioEffectsController.isInitialized && session != 0) AudioEffectsController.init(session, context)
    }

    EffectScreenScaffold("惜梦音效", onBack) {
        // Turning the switch on first disables the native engine and records SYSTEM as the active
        // engine, which keeps the two engines from running together. Turning it off saves enabled
        // = false and clears the active engine.
        EffectSwitchRow("音效总开关", "系统音效引擎，与次惜音效实验室互斥", enabled.value) { on ->
            if (on) {
                CiyuanxiNativeAudioEffectController.disable(context)
                AudioEffectSettings.setActiveEngine(context, AudioEffectSettings.ENGINE_SYSTEM)
            } else {
                AudioEffectSettings.setEffectEnabled(context, false)
                AudioEffectSettings.setActiveEngine(context, AudioEffectSettings.ENGINE_NONE)
            }
            // The controller is switched in both cases after the settings are written. The local
            // state changes last, so the Switch redraws only once the change has been made.
            AudioEffectsController.setEnabled(on)
            enabled.value = on
        }
        // A card counts as selected when its name equals the saved selection. applyPreset reports
        // whether it accepted the name, and only then are the bands, the saved selection and the
        // highlight changed. A rejected name leaves everything as it was.
        EffectCards(ximengEffects, { it == selected.value }) { name ->
            if (AudioEffectsController.applyPreset(name)) {
                // The !! assumes that getPresetBands returns bands for every name applyPreset has
                // just accepted. The values are turned into Floats because the equalizer state
                // holds Floats, and replacing the list moves all ten sliders at once.
                bands.value = AudioEffectsController.getPresetBands(name)!!.map { it.toFloat() }
                AudioEffectSettings.setEqBands(context, bands.value)
                AudioEffectSettings.setSelectedEffectName(context, name)
                selected.value = name
            }
        }
        // EqualizerCard has already put the new gain into bands.value before this callback runs,
        // so the full list saved here includes it. Editing a band by hand leaves the selected
        // preset highlighted.
        EqualizerCard(bands) { index, gain ->
            AudioEffectsController.setEqualizerBand(index, gain)
            AudioEffectSettings.setEqBands(context, bands.value)
        }
        // The value has already been saved by EffectParamsCard. This only pushes it to the system
        // controller, by the same position.
        EffectParamsCard(context) { index, value -> systemSetters[index](value) }
    }
}

/** The top bar of the effect, download and quota pages: a back button and the title. */
@Composable
internal fun PageTopBar(title: String, onBack: () -> Unit) {
    // The 40 dp back target is larger than its 22 dp icon, so it is easier to hit. Clipping comes
    // before clickable so the ripple follows the rounded corners.
    Row(modifier = Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onBack), contentAlignment = Alignment.Center) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回", modifier = Modifier.size(22.dp), tint = LightTextPrimary)
        }
        Text(title, color = LightTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun EffectScreenScaffold(title: String, onBack: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The status-bar padding is on the outer column, so the top bar sits below the status bar.
    // Only the inner column scrolls, so the top bar stays fixed while the content moves.
    Column(modifier = Modifier.fillMaxSize().background(LightBg).statusBarsPadding()) {
        PageTopBar(title, onBack)
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content
        )
    }
}

/**
 * Gives every section the same card look: rounded 18 dp corners, a hairline border and 16 dp inner
 * padding. The title and the content are spaced 8 dp apart.
 */
@Composable
internal fun EffectSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(title, color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

/** A whole row toggles; the switch only shows the state. */
@Composable
internal fun EffectSwitchRow(title: String, subtitle: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // clickable comes after clip so the ripple is rounded, and before padding so the whole card,
    // padding included, reacts to a tap. Each tap asks for the opposite of checked, and the caller
    // decides whether checked actually changes.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(LightCard)
            .border(0.5.dp, LightBorder, RoundedCornerShape(18.dp)).clickable { onChange(!checked) }.padding(16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = LightTextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Medium)
            Text(subtitle, color = LightTextSecondary, fontSize = 11.sp)
        }
        // The null onCheckedChange makes the Switch display-only, so taps are handled by the row.
        Switch(checked, null, colors = SwitchDefaults.colors(checkedTrackColor = LightAccent))
    }
}

/** Effect cards by category, two a row; a tap applies the card. */
@Composable
internal fun EffectCards(effects: List<SoundEffect>, isSelected: (String) -> Boolean, onApply: (String) -> Unit) {
    // groupBy keeps categories in the order they first appear, and cards in their list order. For
    // ximengEffects, the cards given no category come first, then 场景, then 低音. The inner effects
    // parameter hides the outer list on purpose, so only the group's own cards are used.
    effects.groupBy { it.category }.forEach { (category, effects) ->
        EffectSection(category) {
            // Splits each category into rows of two. The three 场景 cards make one full row and one
            // row holding a single card.
            effects.chunked(2).forEach { pair ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    pair.forEach { e ->
                        val on = isSelected(e.name)
                        Row(
                            modifier = Modifier.weight(1f).clip(RoundedCornerShape(14.dp))
                                .background(if (on) e.accentColor.copy(alpha = 0.18f) else LightSurface)
                                .border(if (on) 1.5.dp else 0.5.dp, if (on) e.accentColor else LightBorder, RoundedCornerShape(14.dp))
                                .clickable { onApply(e.name) }.padding(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // A card with an unknown icon key gets effectIcon's fallback icon
                            // instead of failing.
                            Icon(effectIcon(e.icon), null, modifier = Modifier.size(22.dp), tint = e.accentColor)
                            Spacer(Modifier.width(8.dp))
                            Column(Modifier.weight(1f)) {
                                Text(e.name, color = LightTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                                Text(e.subtitle, color = LightTextSecondary, fontSize = 10.sp)
                                // The longer description shows only on the selected card, and only
                                // if it has one.
                                if (on && e.desc.isNotEmpty()) Text(e.desc, color = LightTextMuted, fontSize = 10.sp)
                            }
                            // isFree wins over tag: 次元回响 is both free and tagged 热门, and its badge
                            // shows 免费. A card that is neither free nor tagged shows no badge.
                            val badge = if (e.isFree) "免费" else e.tag
                            if (badge.isNotEmpty()) Text(badge, color = Color.White, fontSize = 9.sp,
                                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(e.accentColor).padding(horizontal = 4.dp))
                        }
                    }
                    // A row holding one card adds an equal-weight spacer, so the card stays half
                    // width and does not stretch across the row.
                    if (pair.size == 1) Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}

/**
 * Every icon key used in ximengEffects has a case here. Any other key falls back to Star.
 */
private fun effectIcon(icon: String): ImageVector = when (icon) {
    "surround" -> Icons.Filled.SurroundSound
    "wave" -> Icons.Filled.Waves
    "mic" -> Icons.Filled.Mic
    "DTS" -> Icons.Filled.Album
    "AI" -> Icons.Filled.AutoAwesome
    "3D" -> Icons.Filled._3dRotation
    "hall" -> Icons.Filled.Piano
    "HIFI" -> Icons.Filled.HighQuality
    "bass" -> Icons.Filled.GraphicEq
    "beat" -> Icons.Filled.MusicNote
    "headset" -> Icons.Filled.Headset
    "bolt" -> Icons.Filled.Bolt
    "moon" -> Icons.Filled.NightsStay
    "speaker" -> Icons.Filled.Speaker
    else -> Icons.Filled.Star
}

/** A labelled whole-step slider; the label is also the slider's description. */
@Composable
internal fun EffectSlider(label: String, value: Int, range: IntRange, unit: String, onChange: (Int) -> Unit) {
    // The label column is a fixed 64 dp wide, so the sliders in one section line up.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = LightTextSecondary, fontSize = 12.sp, modifier = Modifier.width(64.dp))
        // steps counts the stops between the two ends, so last - first - 1 gives one stop per
        // whole number. For -15..15 that is 29 inner stops, 31 positions in all. Math.round turns
        // the snapped float back into an Int before onChange is called, which can happen on every
        // frame of a drag.
        Slider(
            value = value.toFloat(),
            onValueChange = { onChange(Math.round(it)) },
            valueRange = range.first.toFloat()..range.last.toFloat(),
            steps = range.last - range.first - 1,
            colors = SliderDefaults.colors(thumbColor = LightAccent, activeTrackColor = LightAccent),
            modifier = Modifier.weight(1f).semantics { contentDescription = label }
        )
        // The fixed 40 dp width keeps the slider from resizing as the number changes, for example
        // from "5dB" to "-15dB".
        Text("$value$unit", color = LightTextPrimary, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp).width(40.dp))
    }
}

/** Ten bands, -15..15 dB each, at AudioEffectsController.EQ_BAND_FREQS. */
@Composable
internal fun EqualizerCard(bands: MutableState<List<Float>>, onBand: (Int, Int) -> Unit) {
    EffectSection("均衡器") {
        AudioEffectsController.EQ_BAND_FREQS.forEachIndexed { index, milliHz ->
            val hz = milliHz / 1000
            // bands.value must have at least as many entries as EQ_BAND_FREQS, or indexing throws.
            // toInt truncates toward zero, so a stored -3.7 shows as -3.
            EffectSlider(if (hz >= 1000) "${hz / 1000}kHz" else "${hz}Hz", bands.value[index].toInt(), -15..15, "dB") { gain ->
                bands.value = bands.value.toMutableList().also { it[index] = gain.toFloat() }
                onBand(index, gain)
            }
        }
    }
}

/** The strengths of effectParams, stored in AudioEffectSettings and handed to [apply] by index. */
@Composable
internal fun EffectParamsCard(context: Context, apply: (Int, Int) -> Unit) {
    // One state per entry of effectParams, read once from storage when this card first composes.
    // The positions match effectParams and therefore systemSetters.
    val values = remember { effectParams.map { mutableStateOf(it.get(context)) } }
    EffectSection("音效参数") {
        effectParams.forEachIndexed { index, param ->
            EffectSlider(param.label, values[index].value, 0..100, "") { v ->
                values[index].value = v
                // Order on each move: local state, then storage, then the caller's apply. A
                // failure in apply still leaves the value saved.
                param.save(context, v)
                apply(index, v)
            }
        }
    }
}
