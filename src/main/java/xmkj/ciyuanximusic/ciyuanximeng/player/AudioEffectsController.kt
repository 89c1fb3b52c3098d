/*
 * Manages one shared set of Android audio effects (bass boost, equalizer, virtualizer,
 * environmental reverb, loudness enhancer) for a single audio session, held in nullable fields on
 * this singleton. init releases any previous set, builds new ones unless the device matches the
 * brand check, enables them and then applies the saved settings from AudioEffectSettings. The
 * setters map 0..100 (or ±15 for EQ bands) user values onto each effect's native units and ignore
 * effects that are null or throw. release frees everything and resets the equalizer metadata, so
 * init must run again before the setters have any effect.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.content.Context
import android.media.audiofx.BassBoost
import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.media.audiofx.LoudnessEnhancer
import android.media.audiofx.Virtualizer
import xmkj.ciyuanximusic.ciyuanximeng.util.AudioEffectSettings

object AudioEffectsController {

    private var bassBoost: BassBoost? = null
    private var equalizer: Equalizer? = null
    private var virtualizer: Virtualizer? = null
    private var environmentalReverb: EnvironmentalReverb? = null
    private var loudnessEnhancer: LoudnessEnhancer? = null

    /**
     * Number of bands the current Equalizer reports; 0 whenever no equalizer exists, which makes
     * setEqualizerBand return early.
     */
    private var eqBandCount: Int = 0
    /**
     * Fallback band-level range in millibels (±15 dB), used when the equalizer reports no usable
     * range; release restores these values.
     */
    private var eqMinLevel: Int = -1500
    private var eqMaxLevel: Int = 1500

    // 华为/荣耀：跳过所有系统音效初始化。
    // 保护标志位：true 表示本设备应跳过 native 音效构造。
    private var huaweiInitDone = false

    /**
     * Ten frequencies, matching the ten gains in each preset; in the milliHertz unit Android's
     * Equalizer uses for center frequencies, 1_000_000 is 1 kHz.
     */
    val EQ_BAND_FREQS = intArrayOf(
        32_000, 64_000, 125_000, 250_000, 500_000,
        1_000_000, 2_000_000, 4_000_000, 8_000_000, 16_000_000
    )

    /**
     * Preset gains in dB, one per band from low to high, passed through setEqualizerBand, which
     * turns 10 into 1000 mB. Many names map to identical arrays, so several keys act as aliases.
     * Lookup is case-sensitive, which is why "FLAT" and "flat" are both listed. On a device with
     * fewer than ten bands, the extra values are dropped by the band-count guard.
     */
    private val PRESETS: Map<String, IntArray> = mapOf(
        "次元回响" to intArrayOf(3, 2, 1, 0, -1, -1, 0, 1, 2, 3),
        "星海幻梦" to intArrayOf(2, 3, 2, 1, 0, 0, 1, 2, 3, 2),
        "初音絮语" to intArrayOf(4, 3, 2, 1, 0, -1, 0, 1, 2, 3),
        "樱瓣环绕" to intArrayOf(4, 3, 2, 0, -2, -2, 0, 2, 4, 5),
        "神谕调音" to intArrayOf(2, 4, 2, -1, -2, 0, 2, 4, 5, 4),
        "次元穿透" to intArrayOf(5, 4, 2, -1, -3, -3, -1, 2, 4, 6),
        "幻灵近耳" to intArrayOf(5, 4, 2, 1, 0, -2, 1, 3, 5, 4),
        "月华音乐厅" to intArrayOf(1, 2, 3, 3, 2, 2, 1, 1, 0, -1),
        "琉璃现场" to intArrayOf(0, 1, 2, 3, 3, 2, 1, 1, 0, -1),
        "深海低语" to intArrayOf(10, 8, 4, 2, 0, -2, -2, -1, 0, 1),
        "心跳节拍" to intArrayOf(8, 6, 3, 1, -1, -1, 1, 3, 6, 8),
        "次元共鸣" to intArrayOf(3, 4, 5, 4, 2, 1, 0, 2, 4, 5),
        "雷电脉冲" to intArrayOf(9, 7, 4, 1, -1, -1, 0, 2, 5, 7),
        "月光守护" to intArrayOf(-5, -3, -1, 0, 1, 2, 1, 0, -1, -2),
        "龙吟低炮" to intArrayOf(12, 10, 6, 3, 1, -1, -2, -2, 0, 2),
        "AI调音大师" to intArrayOf(2, 3, 1, -1, -1, 0, 1, 2, 3, 2),
        "臻境声场" to intArrayOf(3, 2, 1, 0, -1, -1, 0, 1, 2, 3),
        "surround" to intArrayOf(3, 2, 1, 0, -1, -1, 0, 1, 2, 3),
        "浩渺声场" to intArrayOf(2, 3, 2, 1, 0, 0, 1, 2, 3, 2),
        "wave" to intArrayOf(2, 3, 2, 1, 0, 0, 1, 2, 3, 2),
        "悦耳人声" to intArrayOf(4, 3, 2, 1, 0, -1, 0, 1, 2, 3),
        "mic" to intArrayOf(4, 3, 2, 1, 0, -1, 0, 1, 2, 3),
        "臻享环绕" to intArrayOf(4, 3, 2, 0, -2, -2, 0, 2, 4, 5),
        "DTS" to intArrayOf(4, 3, 2, 0, -2, -2, 0, 2, 4, 5),
        "大模型音效" to intArrayOf(2, 4, 2, -1, -2, 0, 2, 4, 5, 4),
        "AI" to intArrayOf(2, 4, 2, -1, -2, 0, 2, 4, 5, 4),
        "3D环绕MAX" to intArrayOf(5, 4, 2, -1, -3, -3, -1, 2, 4, 6),
        "3D" to intArrayOf(5, 4, 2, -1, -3, -3, -1, 2, 4, 6),
        "大模型临境人声" to intArrayOf(5, 4, 2, 1, 0, -2, 1, 3, 5, 4),
        "深圳音乐厅" to intArrayOf(1, 2, 3, 3, 2, 2, 1, 1, 0, -1),
        "hall" to intArrayOf(1, 2, 3, 3, 2, 2, 1, 1, 0, -1),
        "HIFI现场音效" to intArrayOf(0, 1, 2, 3, 3, 2, 1, 1, 0, -1),
        "HIFI" to intArrayOf(0, 1, 2, 3, 3, 2, 1, 1, 0, -1),
        "澎湃低音" to intArrayOf(10, 8, 4, 2, 0, -2, -2, -1, 0, 1),
        "bass" to intArrayOf(10, 8, 4, 2, 0, -2, -2, -1, 0, 1),
        "动感节拍" to intArrayOf(8, 6, 3, 1, -1, -1, 1, 3, 6, 8),
        "beat" to intArrayOf(8, 6, 3, 1, -1, -1, 1, 3, 6, 8),
        "次元增强" to intArrayOf(3, 4, 5, 4, 2, 1, 0, 2, 4, 5),
        "headset" to intArrayOf(3, 4, 5, 4, 2, 1, 0, 2, 4, 5),
        "电子脉冲" to intArrayOf(9, 7, 4, 1, -1, -1, 0, 2, 5, 7),
        "bolt" to intArrayOf(9, 7, 4, 1, -1, -1, 0, 2, 5, 7),
        "夜间守护" to intArrayOf(-5, -3, -1, 0, 1, 2, 1, 0, -1, -2),
        "moon" to intArrayOf(-5, -3, -1, 0, 1, 2, 1, 0, -1, -2),
        "超级低音炮" to intArrayOf(12, 10, 6, 3, 1, -1, -2, -2, 0, 2),
        "speaker" to intArrayOf(0, 2, 4, 4, 3, 2, 1, 1, 0, -1),
        "FLAT" to intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
        "flat" to intArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
        "POP" to intArrayOf(2, 3, 1, -1, -1, 0, 1, 2, 3, 2)
    )

    /**
     * True if any effect was built, or if init skipped construction on a brand-matched device, so
     * it reads true even when every effect field is null.
     */
    val isInitialized: Boolean
        get() = bassBoost != null || equalizer != null || virtualizer != null ||
                environmentalReverb != null || loudnessEnhancer != null || huaweiInitDone

    /**
     * 构建各音效实例之前先释放旧实例。
     */
    fun init(audioSessionId: Int, context: Context) {
        // 先释放旧实例：BassBoost / Equalizer / Virtualizer / EnvironmentalReverb / LoudnessEnhancer
        release()

        // 华为/荣耀：结合 BRAND/MANUFACTURER/MODEL/HARDWARE/BOARD 多字段判定。
        val brand = (android.os.Build.BRAND ?: "").lowercase()
        // Each Build field defaults to an empty string before lowercasing, so a missing field
        // matches nothing except the startsWith or contains checks on other fields.
        val manufacturer = (android.os.Build.MANUFACTURER ?: "").lowercase()
        val model = (android.os.Build.MODEL ?: "").lowercase()
        val hardware = (android.os.Build.HARDWARE ?: "").lowercase()
        val board = (android.os.Build.BOARD ?: "").lowercase()
        // Any single hit is enough: for example a board of "hi3660" matches startsWith("hi36"),
        // and any hardware name beginning with "hi" also matches.
        val isHuawei = brand == "huawei"
            || brand == "honor"
            || manufacturer == "huawei"
            || manufacturer == "honor"
            || model.contains("huawei")
            || model.contains("honor")
            || hardware.contains("kirin")
            || hardware.startsWith("hi")
            || board.startsWith("hi36")
            || board.startsWith("kirin")

        if (isHuawei) {
            // 华为/荣耀：整组 native 音效都不初始化。
            android.util.Log.w(
                "AudioEffectsCtrl",
                "华为/荣耀设备跳过全部系统音效（BassBoost/Equalizer/Virtualizer/EnvironmentalReverb/LoudnessEnhancer），" +
                "避免 native 构造 SIGSEGV（brand=$brand manufacturer=$manufacturer model=$model）"
            )
            // Sets the flag so isInitialized still reports true when no effects exist.
            huaweiInitDone = true
        } else {
            huaweiInitDone = false
        }

        // 华为/荣耀整组 native 音效都不初始化；其他设备逐组 try-catch 独立保护。
        if (!isHuawei) {
            try {
                // Each constructor has its own try, so one effect failing to build leaves it null
                // without stopping the others; 0 is the priority argument.
                bassBoost = BassBoost(0, audioSessionId)
            } catch (_: Exception) {
                bassBoost = null
            }

            try {
                val eq = Equalizer(0, audioSessionId)
                // Band count and range are read before the equalizer is stored. If either call
                // throws, the catch sets eqBandCount back to 0, so setEqualizerBand never targets
                // a half-set-up equalizer.
                eqBandCount = eq.numberOfBands.toInt()
                val range = eq.bandLevelRange
                // The range is taken only when both bounds are present; otherwise the defaults
                // that release restored stay in force.
                if (range != null && range.size >= 2) {
                    eqMinLevel = range[0].toInt()
                    eqMaxLevel = range[1].toInt()
                }
                equalizer = eq
            } catch (_: Exception) {
                equalizer = null
                eqBandCount = 0
            }

            try {
                virtualizer = Virtualizer(0, audioSessionId)
            } catch (_: Exception) {
                virtualizer = null
            }

            try {
                environmentalReverb = EnvironmentalReverb(0, audioSessionId)
            } catch (_: Exception) {
                environmentalReverb = null
            }

            try {
                loudnessEnhancer = LoudnessEnhancer(audioSessionId)
            } catch (_: Exception) {
                loudnessEnhancer = null
            }
        }

        // Turns everything on first; loadSettings then calls setEnabled again with the saved flag,
        // so the stored setting wins.
        setEnabled(true)
        loadSettings(context)
    }

    fun loadSettings(context: Context) {
        // Each value is passed through the matching setter, so clamping and unit conversion happen
        // there; EQ entries past the device's band count are ignored by setEqualizerBand.
        setEnabled(AudioEffectSettings.isEffectEnabled(context))
        setBassBoost(AudioEffectSettings.getBassBoost(context))
        setVirtualizer(AudioEffectSettings.getVirtualizer(context))
        setReverbWet(AudioEffectSettings.getReverbWet(context))
        setLoudnessGain(AudioEffectSettings.getLoudnessGain(context))
        setReverbRoomSize(AudioEffectSettings.getReverbRoomSize(context))
        setReverbDamping(AudioEffectSettings.getReverbDamping(context))
        AudioEffectSettings.getEqBandsList(context).forEachIndexed { index, gain ->
            setEqualizerBand(index, gain.toInt())
        }
    }

    fun setEnabled(enabled: Boolean) {
        try { bassBoost?.setEnabled(enabled) } catch (_: Exception) {}
        try { equalizer?.setEnabled(enabled) } catch (_: Exception) {}
        try { virtualizer?.setEnabled(enabled) } catch (_: Exception) {}
        try { environmentalReverb?.setEnabled(enabled) } catch (_: Exception) {}
        try { loudnessEnhancer?.setEnabled(enabled) } catch (_: Exception) {}
    }

    fun setBassBoost(value: Int) {
        // Maps 0..100 to a strength of 0..1000, so 75 becomes 750; values outside 0..100 are
        // clamped first.
        val strength = (value.coerceIn(0, 100) * 10).toShort()
        try { bassBoost?.setStrength(strength) } catch (_: Exception) {}
    }

    fun setVirtualizer(value: Int) {
        val strength = (value.coerceIn(0, 100) * 10).toShort()
        try { virtualizer?.setStrength(strength) } catch (_: Exception) {}
    }

    fun setReverbWet(value: Int) {
        // Reverb level in millibels from 0 to 1000, so 40 becomes 400 mB.
        val level = (value.coerceIn(0, 100) * 10).toShort()
        try { environmentalReverb?.setReverbLevel(level) } catch (_: Exception) {}
    }

    fun setLoudnessGain(value: Int) {
        // Target gain in millibels: 50 becomes 1500 mB, and 100 is capped at 3000 mB.
        val gainMb = value.coerceIn(0, 100) * 30
        try { loudnessEnhancer?.setTargetGain(gainMb) } catch (_: Exception) {}
    }

    fun setReverbRoomSize(value: Int) {
        try {
            // Sets the reverb density (per mille, 0..1000), so 30 becomes 300.
            val density = (value.coerceIn(0, 100) * 10).toShort()
            environmentalReverb?.setDensity(density)
        } catch (_: Exception) {}
    }

    fun setReverbDamping(value: Int) {
        // Scaled by 10 and raised to at least 100, so 50 becomes a ratio of 500.
        val ratio = (value.coerceIn(0, 100) * 10).coerceAtLeast(100).toShort()
        try { environmentalReverb?.setDecayHFRatio(ratio) } catch (_: Exception) {}
    }

    fun setEqualizerBand(bandIndex: Int, value: Int) {
        // Out-of-range indices and the no-equalizer case (eqBandCount 0) both return here without
        // touching the equalizer.
        if (bandIndex < 0 || bandIndex >= eqBandCount) return
        // Clamped to ±15 dB, converted to millibels, then clamped to the device range. For
        // example, 20 becomes 15, then 1500, then 1200 on a device whose range is ±1200.
        val targetMb = (value.coerceIn(-15, 15) * 100).coerceIn(eqMinLevel, eqMaxLevel)
        try { equalizer?.setBandLevel(bandIndex.toShort(), targetMb.toShort()) } catch (_: Exception) {}
    }

    fun applyPreset(name: String): Boolean {
        // Returns false only for an unknown name. A known preset returns true even when no
        // equalizer exists and nothing was applied.
        val bands = PRESETS[name] ?: return false
        bands.forEachIndexed { index, value ->
            setEqualizerBand(index, value)
        }
        return true
    }

    fun getPresetBands(name: String): IntArray? = PRESETS[name]

    fun hasPreset(name: String): Boolean = PRESETS.containsKey(name)

    fun release() {
        // Each release has its own try, so one failing release does not leave the later effects
        // unreleased.
        try { bassBoost?.release() } catch (_: Exception) {}
        try { equalizer?.release() } catch (_: Exception) {}
        try { virtualizer?.release() } catch (_: Exception) {}
        try { environmentalReverb?.release() } catch (_: Exception) {}
        try { loudnessEnhancer?.release() } catch (_: Exception) {}
        bassBoost = null
        equalizer = null
        virtualizer = null
        environmentalReverb = null
        loudnessEnhancer = null
        // Clears the skip flag and restores the EQ metadata, so isInitialized becomes false and
        // stale band counts cannot reach a newly built equalizer.
        huaweiInitDone = false
        eqBandCount = 0
        eqMinLevel = -1500
        eqMaxLevel = 1500
    }
}
