package xmkj.ciyuanximusic.ciyuanximeng.mypage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import xmkj.ciyuanximusic.ciyuanximeng.player.AudioEffectsController
import xmkj.ciyuanximusic.ciyuanximeng.player.CiyuanxiNativeAudioEffectController
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer
import xmkj.ciyuanximusic.ciyuanximeng.util.AudioEffectSettings
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.Quality
import xmkj.ciyuanximusic.ciyuanximeng.util.MusicSourceService.qualityToString

private val native = CiyuanxiNativeAudioEffectController

/** The five master modes of the native engine, by the quality that names each, and whether it is on. */
private val masterModes = listOf(
    Quality.CIYUANXI_MASTER to native::isMasterModeInternal,
    Quality.ZHEN_MASTER to native::isZhenMasterModeInternal,
    Quality.PANORAMA_MASTER to native::isPanoramaMasterModeInternal,
    Quality.AI_MASTER to native::isAiMasterModeInternal,
    Quality.EXCLUSIVE_AI_MASTER to native::isExclusiveAiMasterModeInternal
)

/** A card per master mode, then the presets (AudioEffectsController's curves) handed to the native engine. */
private val nativeEffects = masterModes.map { (q, _) ->
    NativeSoundEffect(qualityToString(q), "母带模式", icon = "master", tag = "母带", category = "母带", accentColor = AccentGold)
} + listOf(
    NativeSoundEffect("臻境声场", "沉浸声场", icon = "surround", isFree = true),
    NativeSoundEffect("浩渺声场", "空灵宽广", icon = "wave", isFree = true),
    NativeSoundEffect("悦耳人声", "人声清透", icon = "mic", accentColor = DreamPink),
    NativeSoundEffect("臻享环绕", "环绕包裹", icon = "DTS", accentColor = DreamPink),
    NativeSoundEffect("大模型音效", "AI 调音", icon = "AI", tag = "AI"),
    NativeSoundEffect("3D环绕MAX", "3D 立体", icon = "3D"),
    NativeSoundEffect("大模型临境人声", "临场人声", icon = "mic", tag = "AI", accentColor = DreamPink),
    NativeSoundEffect("次元增强", "耳机增强", icon = "headset", accentColor = DreamBlue),
    NativeSoundEffect("深圳音乐厅", "音乐厅混响", icon = "hall", category = "场景", accentColor = DreamBlue),
    NativeSoundEffect("HIFI现场音效", "现场 HIFI", icon = "HIFI", category = "场景", accentColor = DreamBlue),
    NativeSoundEffect("夜间守护", "夜间柔和", "削减低频，适合睡前", "moon", category = "场景", accentColor = DreamBlue),
    NativeSoundEffect("澎湃低音", "深沉低音", icon = "bass", category = "低音", accentColor = AccentGold),
    NativeSoundEffect("动感节拍", "动感节拍", icon = "beat", category = "低音", accentColor = AccentGold),
    NativeSoundEffect("电子脉冲", "电子舞曲", icon = "bolt", category = "低音", accentColor = AccentGold),
    NativeSoundEffect("超级低音炮", "超重低音", icon = "speaker", category = "低音", accentColor = AccentGold)
)

private val nativeSetters = listOf<(Int) -> Unit>(
    native::setBassBoost, native::setVirtualizer, native::setReverbWet,
    native::setLoudnessGain, native::setReverbRoomSize, native::setReverbDamping
)

/** 次惜音效实验室: the native engine (CiyuanxiNativeAudioEffectController), its presets and master modes. */
@Composable
fun CiyuanxiAudioEffectScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // The engine and master flags live in the controller: read again after each change
    val version = remember { mutableIntStateOf(0) }
    val selected = remember { mutableStateOf(AudioEffectSettings.getSelectedEffectName(context)) }
    val bands = remember { mutableStateOf(AudioEffectSettings.getEqBandsList(context)) }

    // Opened before anything has played: the engine starts on the player's session now
    LaunchedEffect(Unit) {
        val session = MusicPlayer._exoPlayer?.audioSessionId ?: 0
        if (!native.isInitializedInternal() && session != 0) {
            native.init(session)
            native.loadSettings(context)
        }
        version.intValue++
    }
    val v = version.intValue
    val engineOn = remember(v) { native.isEnabledInternal() }
    val activeMasters = remember(v) { masterModes.filter { it.second() }.map { qualityToString(it.first) } }

    EffectScreenScaffold("次惜音效实验室", onBack) {
        EffectSwitchRow("C++ 原生引擎", if (native.isNativeAvailable()) "实时 PCM 处理，与惜梦音效互斥" else "原生引擎不可用", engineOn) { on ->
            if (on) native.enable(context) else native.disable(context)
            version.intValue++
        }
        val cards = nativeEffects.map { SoundEffect(it.name, it.subtitle, it.desc, it.icon, it.isFree, it.tag, it.category, it.accentColor) }
        EffectCards(cards, { it == selected.value || it in activeMasters }) { name ->
            val master = masterModes.firstOrNull { qualityToString(it.first) == name }?.first
            if (master != null) {
                // One mode at a time: the tapped one turns on (or off again), the others off
                MusicPlayer.applyMasterEffectMode(if (name in activeMasters) Quality.STANDARD else master)
                version.intValue++
            } else {
                bands.value = AudioEffectsController.getPresetBands(name)!!.map { it.toFloat() }
                native.setEqBands(bands.value.toFloatArray())
                native.setPresetName(name)
                AudioEffectSettings.setEqBands(context, bands.value)
                AudioEffectSettings.setSelectedEffectName(context, name)
                selected.value = name
            }
        }
        EqualizerCard(bands) { _, _ ->
            native.setEqBands(bands.value.toFloatArray())
            AudioEffectSettings.setEqBands(context, bands.value)
        }
        EffectParamsCard(context) { index, value -> nativeSetters[index](value) }
    }
}
