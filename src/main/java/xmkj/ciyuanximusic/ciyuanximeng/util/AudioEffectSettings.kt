/*
 * Persists audio-effect settings in one private SharedPreferences file. It stores a master switch,
 * four 0..100 strengths, reverb room size and damping, a selected effect name, a ten-band EQ
 * string and the active engine choice. Every getter reads the preferences again, and every setter
 * writes through apply(). Integer setters clamp to 0..100, but getters return whatever is stored.
 * setActiveEngine also changes the master switch, so the switch and the engine are kept in step
 * only when engines are chosen through it.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.content.SharedPreferences

object AudioEffectSettings {

    private const val PREF_NAME = "audio_effect_settings"

    // EQ增益键（10 段，每段 dB）。
    private const val KEY_EQ_BANDS = "eq_bands" // 格式: "g0,g1,g2,g3,g4,g5,g6,g7,g8,g9"（10 段）

    private const val KEY_VIRTUALIZER = "virtualizer"
    private const val KEY_REVERB_WET = "reverb_wet"
    private const val KEY_LOUDNESS_GAIN = "loudness_gain"
    private const val KEY_BASS_BOOST = "bass_boost"

    private const val KEY_REVERB_ROOM_SIZE = "reverb_room_size"
    private const val KEY_REVERB_DAMPING = "reverb_damping"

    private const val KEY_EFFECT_ENABLED = "effect_enabled"
    /**
     * Ten zero gains, used both when the key is absent and when getString yields null.
     */
    private const val DEFAULT_EQ_BANDS = "0,0,0,0,0,0,0,0,0,0"

    private const val KEY_SELECTED_EFFECT_NAME = "selected_effect_name"

    // 引擎选择互斥键（0=无第三方音效 / 1=系统引擎 / 2=第三引擎）。
    const val KEY_ACTIVE_ENGINE = "active_engine"
    const val ENGINE_NONE = 0
    const val ENGINE_SYSTEM = 1
    const val ENGINE_NATIVE_CPP = 2

    /**
     * The file is fetched on each access rather than cached, so every method needs a Context.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    // ──────────────────── 引擎主开关 ────────────────────

    fun isEffectEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_EFFECT_ENABLED, true)
    /**
     * apply() updates the in-memory preferences at once and writes to disk asynchronously.
     */
    fun setEffectEnabled(context: Context, enabled: Boolean) { prefs(context).edit().putBoolean(KEY_EFFECT_ENABLED, enabled).apply() }

    // ──────────────────── 强度参数（0..100） ────────────────────

    fun getBassBoost(context: Context): Int = prefs(context).getInt(KEY_BASS_BOOST, 0)
    /**
     * Out-of-range input is clamped before storing: 150 becomes 100 and -5 becomes 0.
     */
    fun setBassBoost(context: Context, value: Int) { prefs(context).edit().putInt(KEY_BASS_BOOST, value.coerceIn(0, 100)).apply() }

    fun getVirtualizer(context: Context): Int = prefs(context).getInt(KEY_VIRTUALIZER, 0)
    fun setVirtualizer(context: Context, value: Int) { prefs(context).edit().putInt(KEY_VIRTUALIZER, value.coerceIn(0, 100)).apply() }

    fun getReverbWet(context: Context): Int = prefs(context).getInt(KEY_REVERB_WET, 0)
    fun setReverbWet(context: Context, value: Int) { prefs(context).edit().putInt(KEY_REVERB_WET, value.coerceIn(0, 100)).apply() }

    fun getLoudnessGain(context: Context): Int = prefs(context).getInt(KEY_LOUDNESS_GAIN, 0)
    fun setLoudnessGain(context: Context, value: Int) { prefs(context).edit().putInt(KEY_LOUDNESS_GAIN, value.coerceIn(0, 100)).apply() }

    // ──────────────── 混响参数持久化 ────────────────

    fun getReverbRoomSize(context: Context): Int = prefs(context).getInt(KEY_REVERB_ROOM_SIZE, 50)
    /**
     * When the key has never been written, the getters fall back to 50 for room size and 30 for
     * damping, not 0.
     */
    fun setReverbRoomSize(context: Context, value: Int) { prefs(context).edit().putInt(KEY_REVERB_ROOM_SIZE, value.coerceIn(0, 100)).apply() }

    fun getReverbDamping(context: Context): Int = prefs(context).getInt(KEY_REVERB_DAMPING, 30)
    fun setReverbDamping(context: Context, value: Int) { prefs(context).edit().putInt(KEY_REVERB_DAMPING, value.coerceIn(0, 100)).apply() }

    // ──────────────── 选中音效名称持久化 ────────────────

    fun getSelectedEffectName(context: Context): String = prefs(context).getString(KEY_SELECTED_EFFECT_NAME, "") ?: ""
    /**
     * The name is stored as given, and the getter returns an empty string when none is stored.
     */
    fun setSelectedEffectName(context: Context, name: String) { prefs(context).edit().putString(KEY_SELECTED_EFFECT_NAME, name).apply() }

    // ──────────────────── 10 段 EQ ────────────────────

    fun getEqBands(context: Context): String = prefs(context).getString(KEY_EQ_BANDS, DEFAULT_EQ_BANDS) ?: DEFAULT_EQ_BANDS

    /**
     * Tokens that do not parse are dropped, not zeroed, so later bands shift left. For example,
     * "1,x,3" yields [1.0, 3.0, 0, ...]. Anything past ten parsed values is ignored.
     */
    fun getEqBandsList(context: Context): List<Float> {
        val raw = getEqBands(context)
        val parts = raw.split(",").mapNotNull { it.trim().toFloatOrNull() }
        // 固定返回 10 段，缺少的段补 0f
        return (0 until 10).map { i -> if (i < parts.size) parts[i] else 0f }
    }

    fun setEqBands(context: Context, bands: List<Float>) {
        // 固定写入 10 段：多余的截断，缺少的补 0f
        val normalized = (0 until 10).joinToString(",") { index ->
            val value = if (index < bands.size) bands[index] else 0f
            // Float.toString writes 0f as "0.0", so a stored string differs from the default
            // "0,0,..." text but parses to the same gains.
            value.toString()
        }
        prefs(context).edit().putString(KEY_EQ_BANDS, normalized).apply()
    }
    /**
     * The same dropping of bad tokens happens here. For example, "2,abc,4" is stored as 2.0, 4.0
     * followed by eight zeros.
     */
    fun setEqBands(context: Context, bands: String) { setEqBands(context, bands.split(",").mapNotNull { it.trim().toFloatOrNull() }) }

    // ──────────────── 活跃引擎 ────────────────

    fun getActiveEngine(context: Context): Int = prefs(context).getInt(KEY_ACTIVE_ENGINE, ENGINE_NONE)

    /**
     * Values outside the three engine constants are stored as ENGINE_NONE; for example, 5 stores 0
     * and leaves the master switch alone.
     */
    fun setActiveEngine(context: Context, engine: Int) {
        // 非法值归为 ENGINE_NONE
        val normalized = when (engine) {
            ENGINE_NONE, ENGINE_SYSTEM, ENGINE_NATIVE_CPP -> engine
            else                                         -> ENGINE_NONE
        }
        // One editor carries both the engine and the switch change, so a single apply() writes
        // them together.
        val editor = prefs(context).edit()
        editor.putInt(KEY_ACTIVE_ENGINE, normalized)
        when (normalized) {
            // 切到系统引擎时打开总开关
            ENGINE_SYSTEM -> {
                editor.putBoolean(KEY_EFFECT_ENABLED, true)
            }
            // 切到第三引擎时关闭总开关
            ENGINE_NATIVE_CPP -> {
                editor.putBoolean(KEY_EFFECT_ENABLED, false)
            }
            // ENGINE_NONE：不动总开关
            ENGINE_NONE -> {
            }
        }
        editor.apply()
    }

    /** 当前 activeEngine 是否为第三引擎。 */
    fun isNativeCppEngineActive(context: Context): Boolean {
        // An engine that was never set reads as ENGINE_NONE, so this is false by default.
        return getActiveEngine(context) == ENGINE_NATIVE_CPP
    }

    /** 当前 activeEngine 是否为系统引擎。 */
    fun isSystemEngineActive(context: Context): Boolean {
        return getActiveEngine(context) == ENGINE_SYSTEM
    }
}
