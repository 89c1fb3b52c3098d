/*
 * Bridges a native audio effects library to the player. The library is loaded once, when the
 * object is first used, and almost every public call checks libLoaded, and usually initialized,
 * before it reaches native code. Callers must run init with a session id and sample rate before
 * enable, the mastering-mode switches, the parameter setters or processSamples have any effect;
 * release resets every flag. The volatile flags record what was last sent to native code. Turning
 * on the lab engine writes active engine 2 to AudioEffectSettings and turns off the system
 * effects, while turning on a mastering mode turns off the lab engine and writes engine 0.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.content.Context
import android.util.Log
import xmkj.ciyuanximusic.ciyuanximeng.util.AudioEffectSettings

/**
 * 次惜 C++ 原生音效引擎 — Kotlin 桥接层。
 * 
 * 提供 PCM 处理总开关、各项音效参数及多种母带模式的切换。
 */
object CiyuanxiNativeAudioEffectController {

    private const val TAG = "CiyuanxiNativeAudio"

    private var libLoaded = false
    /**
     * Becomes true only when nativeInit returns true, and only release clears it. Most wrappers
     * treat false as "do nothing".
     */
    @Volatile private var initialized = false
    /**
     * Holds the last value sent through nativeSetEnabled. The mode setters have a parameter with
     * the same name, so they reach this field through the object name.
     */
    @Volatile private var enabled = false

    /**
     * Turned off by the zhen, panorama, AI and exclusive AI setters when any of them is switched
     * on. Turning this mode on does not clear any other mode.
     */
    @Volatile private var masterMode = false

    /**
     * Turned off when panorama, AI or exclusive AI is switched on. Turning zhen on clears only the
     * plain mode and the lab engine.
     */
    @Volatile private var zhenMasterMode = false

    /**
     * Panorama, AI and exclusive AI each clear the plain, zhen and other two of these three modes
     * when switched on.
     */
    @Volatile private var panoramaMasterMode = false

    @Volatile private var aiMasterMode = false

    @Volatile private var exclusiveAiMasterMode = false

    /**
     * Reports only that the library loaded. It says nothing about init having succeeded.
     */
    fun isNativeAvailable(): Boolean = libLoaded
    fun isInitializedInternal(): Boolean = initialized
    fun isEnabledInternal(): Boolean = enabled


    fun isMasterModeInternal(): Boolean = masterMode

    fun isZhenMasterModeInternal(): Boolean = zhenMasterMode

    fun isPanoramaMasterModeInternal(): Boolean = panoramaMasterMode

    fun isAiMasterModeInternal(): Boolean = aiMasterMode

    fun isExclusiveAiMasterModeInternal(): Boolean = exclusiveAiMasterMode

    /** 是否有任何母带模式被激活 */
    fun isAnyMasterModeActive(): Boolean = masterMode || zhenMasterMode || panoramaMasterMode || aiMasterMode || exclusiveAiMasterMode

    /**
     * UnsatisfiedLinkError is an Error, not an Exception, so it needs its own catch. If loading
     * fails, libLoaded stays false, every wrapper becomes a no-op, and the getters return "{}".
     */
    init {
        try {
            System.loadLibrary("ciyuanxi_native_audio")
            libLoaded = true
            Log.i(TAG, "次惜音效实验室 native 库加载成功")
        } catch (e: UnsatisfiedLinkError) {
            libLoaded = false
            Log.e(TAG, "次惜音效实验室 native 库加载失败: ${e.message}")
        } catch (e: Exception) {
            libLoaded = false
            Log.e(TAG, "次惜音效实验室 native 库加载异常: ${e.message}")
        }
    }

    // ── JNI native 方法声明 ──

    private external fun nativeInit(audioSessionId: Int, sampleRate: Int): Boolean
    private external fun nativeRelease()
    private external fun nativeSetEnabled(enabled: Boolean)
    private external fun nativeSetMasterMode(enabled: Boolean)
    private external fun nativeSetZhenMasterMode(enabled: Boolean)
    private external fun nativeSetPanoramaMasterMode(enabled: Boolean)
    private external fun nativeSetAiMasterMode(enabled: Boolean)
    private external fun nativeSetExclusiveAiMasterMode(enabled: Boolean)
    private external fun nativeSetBassBoost(value: Int)
    private external fun nativeSetVirtualizer(value: Int)
    private external fun nativeSetReverbWet(value: Int)
    private external fun nativeSetLoudnessGain(value: Int)
    private external fun nativeSetReverbRoomSize(value: Int)
    private external fun nativeSetReverbDamping(value: Int)
    private external fun nativeSetEqBands(bands: FloatArray)
    private external fun nativeSetPresetName(name: String?)
    /**
     * Both getters return a string from native code. The wrappers below replace it with "{}" when
     * native code is not ready or throws.
     */
    private external fun nativeGetProcessingParams(): String
    private external fun nativeGetRealtimeAudioInfo(): String
    private external fun nativeProcessSamples(buffer: ShortArray)
    private external fun nativeClearReverbLines()

    /** 母带导出：将 PCM 文件导出为 WAV */
    external fun nativeExportMasterWav(
        pcmPath: String, outPath: String, masterType: Int, sampleRate: Int, progressCallback: Any?
    ): Boolean

    /**
     * A second call is ignored until release clears initialized. If nativeInit returns false or
     * throws, initialized stays false, so a later call can try again.
     */
    fun init(audioSessionId: Int, sampleRate: Int = 44100) {
        if (!libLoaded) { Log.w(TAG, "native 库未加载，无法初始化"); return }
        if (initialized) { Log.w(TAG, "已初始化，跳过重复调用"); return }
        try {
            val ok = nativeInit(audioSessionId, sampleRate)
            if (ok) { initialized = true
                Log.i(TAG, "C++ 音效初始化成功: sessionId=$audioSessionId, sampleRate=$sampleRate") }
            else { Log.e(TAG, "C++ 音效初始化返回 false") }
        } catch (e: Exception) { Log.e(TAG, "C++ 音效初始化异常: ${e.message}") }
    }

    /**
     * Runs whenever the library is loaded, even if init never succeeded.
     */
    fun release() {
        if (!libLoaded) return
        // Master mode is switched off before the native release. The finally block resets the
        // state and mode flags even if either native call throws.
        try { nativeSetMasterMode(false); nativeRelease() }
        catch (e: Exception) { Log.e(TAG, "release 异常: ${e.message}") }
        finally { initialized = false; enabled = false; masterMode = false
            zhenMasterMode = false; panoramaMasterMode = false; aiMasterMode = false; exclusiveAiMasterMode = false }
    }

    /** 清除混响残影 */
    fun clearReverbLines() {
        // Needs only the loaded library, not init, unlike the parameter setters.
        if (!libLoaded) return
        try { nativeClearReverbLines() } catch (e: Exception) { Log.e(TAG, "clearReverbLines 异常: ${e.message}") }
    }

    /**
     * Order of steps: enable native code, set the flag, persist engine 2, switch off the system
     * effects controller, then persist that system effects are off. Nothing here is wrapped in
     * try, so an exception from nativeSetEnabled reaches the caller.
     */
    fun enable(context: Context) {
        if (libLoaded && initialized) {
            nativeSetEnabled(true); enabled = true
            AudioEffectSettings.setActiveEngine(context, 2)
            // A failure to switch off the system effects is swallowed, so the native engine stays
            // enabled anyway.
            try { AudioEffectsController.setEnabled(false) } catch (_: Exception) {}
            AudioEffectSettings.setEffectEnabled(context, false)
            Log.i(TAG, "次惜 C++ 音效已开启，系统音效已关闭")
        } else { Log.w(TAG, "未初始化或 native 库不可用，无法开启") }
    }

    /**
     * Checks only libLoaded. It writes engine 0 but leaves the mastering modes and the stored
     * system-effect setting as they are.
     */
    fun disable(context: Context) {
        if (!libLoaded) return
        nativeSetEnabled(false); enabled = false
        AudioEffectSettings.setActiveEngine(context, 0)
        Log.i(TAG, "次惜 C++ 音效已关闭")
    }

    /** 开启母带模式时关闭系统音效与实验室引擎 */
    fun setMasterMode(enabled: Boolean, context: Context? = null) {
        if (!libLoaded || !initialized) { Log.w(TAG, "未初始化或 native 库不可用，无法切换母带模式"); return }
        try {
            // All side effects happen only when switching on. Switching off just sends false to
            // native code and clears this mode's flag.
            if (enabled) {
                try { AudioEffectsController.setEnabled(false) } catch (_: Exception) {}
                if (CiyuanxiNativeAudioEffectController.enabled) {
                    nativeSetEnabled(false)
                    CiyuanxiNativeAudioEffectController.enabled = false
                }
                // With a null context nothing is persisted. A stored engine 2 then survives, and a
                // later loadSettings would turn the lab engine back on.
                if (context != null) {
                    AudioEffectSettings.setEffectEnabled(context, false)
                    AudioEffectSettings.setActiveEngine(context, 0)
                }
            }
            // The native call comes before the flag, so if it throws, the flag keeps its old value
            // and the exception is only logged.
            nativeSetMasterMode(enabled)
            masterMode = enabled
            Log.i(TAG, "次惜母带模式: ${if (enabled) "ON" else "OFF"}")
        } catch (e: Exception) { Log.e(TAG, "setMasterMode 异常: ${e.message}") }
    }

    /**
     * 启用/禁用臻母带模式。
     *
     * 开启时：
     *   · 关闭系统音效
     *   · 关闭实验室引擎与普通母带
     *   · 设置 active engine = 0
     * 关闭时只清除自身标志。
     */
    fun setZhenMasterMode(enabled: Boolean, context: Context? = null) {
        // Clears the lab engine and the plain mode only. Panorama, AI and exclusive AI stay as
        // they are.
        if (!libLoaded || !initialized) { Log.w(TAG, "未初始化或 native 库不可用，无法切换臻母带模式"); return }
        try {
            if (enabled) {
                try { AudioEffectsController.setEnabled(false) } catch (_: Exception) {}
                if (CiyuanxiNativeAudioEffectController.enabled) { nativeSetEnabled(false); CiyuanxiNativeAudioEffectController.enabled = false }
                // Native code is told first, so both the native state and the flag end up off.
                if (masterMode) { nativeSetMasterMode(false); masterMode = false }
                if (context != null) { AudioEffectSettings.setEffectEnabled(context, false); AudioEffectSettings.setActiveEngine(context, 0) }
            }
            nativeSetZhenMasterMode(enabled)
            zhenMasterMode = enabled
            Log.i(TAG, "次惜·臻母带模式: ${if (enabled) "ON" else "OFF"}")
        } catch (e: Exception) { Log.e(TAG, "setZhenMasterMode 异常: ${e.message}") }
    }

    /**
     * 启用/禁用全景母带模式。
     *
     * 开启时：
     *   · 关闭系统音效
     *   · 关闭实验室引擎
     *   · 关闭普通、臻、AI 与独家AI母带
     *   · 设置 active engine = 0
     * 关闭时只清除自身标志。
     */
    fun setPanoramaMasterMode(enabled: Boolean, context: Context? = null) {
        // Of all the modes, only panorama stays set here.
        if (!libLoaded || !initialized) { Log.w(TAG, "未初始化或 native 库不可用，无法切换全景母带模式"); return }
        try {
            if (enabled) {
                try { AudioEffectsController.setEnabled(false) } catch (_: Exception) {}
                if (CiyuanxiNativeAudioEffectController.enabled) { nativeSetEnabled(false); CiyuanxiNativeAudioEffectController.enabled = false }
                if (masterMode) { nativeSetMasterMode(false); masterMode = false }
                // Each mode that is on is switched off in native code before its flag is cleared.
                // Modes already off get no native call.
                if (zhenMasterMode) { nativeSetZhenMasterMode(false); zhenMasterMode = false }
                if (aiMasterMode) { nativeSetAiMasterMode(false); aiMasterMode = false }
                if (exclusiveAiMasterMode) { nativeSetExclusiveAiMasterMode(false); exclusiveAiMasterMode = false }
                if (context != null) { AudioEffectSettings.setEffectEnabled(context, false); AudioEffectSettings.setActiveEngine(context, 0) }
            }
            nativeSetPanoramaMasterMode(enabled)
            panoramaMasterMode = enabled
            Log.i(TAG, "次惜·全景母带模式: ${if (enabled) "ON" else "OFF"}")
        } catch (e: Exception) { Log.e(TAG, "setPanoramaMasterMode 异常: ${e.message}") }
    }

    /**
     * 启用/禁用 AI母带模式。
     *
     * 开启时：
     *   · 关闭系统音效
     *   · 关闭实验室引擎
     *   · 关闭普通、臻、全景与独家AI母带
     *   · 设置 active engine = 0
     * 关闭时只清除自身标志。
     */
    fun setAiMasterMode(enabled: Boolean, context: Context? = null) {
        // Same steps as panorama, with panorama cleared in place of AI.
        if (!libLoaded || !initialized) { Log.w(TAG, "未初始化或 native 库不可用，无法切换AI母带模式"); return }
        try {
            if (enabled) {
                try { AudioEffectsController.setEnabled(false) } catch (_: Exception) {}
                if (CiyuanxiNativeAudioEffectController.enabled) { nativeSetEnabled(false); CiyuanxiNativeAudioEffectController.enabled = false }
                if (masterMode) { nativeSetMasterMode(false); masterMode = false }
                if (zhenMasterMode) { nativeSetZhenMasterMode(false); zhenMasterMode = false }
                if (panoramaMasterMode) { nativeSetPanoramaMasterMode(false); panoramaMasterMode = false }
                if (exclusiveAiMasterMode) { nativeSetExclusiveAiMasterMode(false); exclusiveAiMasterMode = false }
                if (context != null) { AudioEffectSettings.setEffectEnabled(context, false); AudioEffectSettings.setActiveEngine(context, 0) }
            }
            nativeSetAiMasterMode(enabled)
            aiMasterMode = enabled
            Log.i(TAG, "次惜·AI母带模式: ${if (enabled) "ON" else "OFF"}")
        } catch (e: Exception) { Log.e(TAG, "setAiMasterMode 异常: ${e.message}") }
    }

    /**
     * 启用/禁用独家AI母带模式。
     *
     * 开启时：
     *   · 关闭系统音效
     *   · 关闭实验室引擎
     *   · 关闭普通、臻、全景与AI母带
     *   · 设置 active engine = 0
     * 关闭时只清除自身标志。
     */
    fun setExclusiveAiMasterMode(enabled: Boolean, context: Context? = null) {
        // Same steps again, with AI cleared in place of exclusive AI.
        if (!libLoaded || !initialized) { Log.w(TAG, "未初始化或 native 库不可用，无法切换独家AI母带模式"); return }
        try {
            if (enabled) {
                try { AudioEffectsController.setEnabled(false) } catch (_: Exception) {}
                if (CiyuanxiNativeAudioEffectController.enabled) { nativeSetEnabled(false); CiyuanxiNativeAudioEffectController.enabled = false }
                if (masterMode) { nativeSetMasterMode(false); masterMode = false }
                if (zhenMasterMode) { nativeSetZhenMasterMode(false); zhenMasterMode = false }
                if (panoramaMasterMode) { nativeSetPanoramaMasterMode(false); panoramaMasterMode = false }
                if (aiMasterMode) { nativeSetAiMasterMode(false); aiMasterMode = false }
                if (context != null) { AudioEffectSettings.setEffectEnabled(context, false); AudioEffectSettings.setActiveEngine(context, 0) }
            }
            nativeSetExclusiveAiMasterMode(enabled)
            exclusiveAiMasterMode = enabled
            Log.i(TAG, "次惜·独家AI母带模式: ${if (enabled) "ON" else "OFF"}")
        } catch (e: Exception) { Log.e(TAG, "setExclusiveAiMasterMode 异常: ${e.message}") }
    }

    /** 低音增强 */
    fun setBassBoost(value: Int) {
        // The setters catch Throwable, so errors such as a missing native symbol are logged too.
        // Before init, the value is dropped without any log.
        if (libLoaded && initialized) try { nativeSetBassBoost(value) } catch (e: Throwable) { Log.e(TAG, "setBassBoost native 异常: ${e.message}") }
    }
    /** 环绕/立体声宽度 */
    fun setVirtualizer(value: Int) {
        if (libLoaded && initialized) try { nativeSetVirtualizer(value) } catch (e: Throwable) { Log.e(TAG, "setVirtualizer native 异常: ${e.message}") }
    }
    /** 混响湿声量 */
    fun setReverbWet(value: Int) {
        if (libLoaded && initialized) try { nativeSetReverbWet(value) } catch (e: Throwable) { Log.e(TAG, "setReverbWet native 异常: ${e.message}") }
    }
    /** 响度增益 */
    fun setLoudnessGain(value: Int) {
        if (libLoaded && initialized) try { nativeSetLoudnessGain(value) } catch (e: Throwable) { Log.e(TAG, "setLoudnessGain native 异常: ${e.message}") }
    }
    /** 混响房间大小 */
    fun setReverbRoomSize(value: Int) {
        if (libLoaded && initialized) try { nativeSetReverbRoomSize(value) } catch (e: Throwable) { Log.e(TAG, "setReverbRoomSize native 异常: ${e.message}") }
    }
    /** 混响阻尼 */
    fun setReverbDamping(value: Int) {
        if (libLoaded && initialized) try { nativeSetReverbDamping(value) } catch (e: Throwable) { Log.e(TAG, "setReverbDamping native 异常: ${e.message}") }
    }
    /** 设置 EQ 频段增益 */
    fun setEqBands(bands: FloatArray) {
        // The band array goes to native code as it is. Neither its length nor its values are
        // checked here.
        if (libLoaded && initialized) try { nativeSetEqBands(bands) } catch (e: Throwable) { Log.e(TAG, "setEqBands native 异常: ${e.message}") }
    }
    /** 设置当前预设名 */
    fun setPresetName(name: String?) {
        if (libLoaded && initialized) try { nativeSetPresetName(name) } catch (e: Throwable) { Log.e(TAG, "setPresetName native 异常: ${e.message}") }
    }
    fun getProcessingParams(): String {
        // Callers always get a string: "{}" when the engine is not ready or the native call throws
        // an Exception.
        return if (libLoaded && initialized) try { nativeGetProcessingParams() } catch (e: Exception) { Log.e(TAG, "getProcessingParams 异常: ${e.message}"); "{}" } else "{}"
    }
    /** 获取实时音频信息（JSON） */
    fun getRealtimeAudioInfo(): String {
        return if (libLoaded && initialized) try { nativeGetRealtimeAudioInfo() } catch (e: Exception) { Log.e(TAG, "getRealtimeAudioInfo 异常: ${e.message}"); "{}" } else "{}"
    }
    /**
     * Only libLoaded and initialized are checked here, not enabled or any mode flag.
     */
    fun processSamples(buffer: ShortArray) {
        if (libLoaded && initialized) try { nativeProcessSamples(buffer) } catch (e: Exception) { Log.e(TAG, "processSamples 异常: ${e.message}") }
    }
    /**
     * Pushes every stored parameter through the guarded setters first, then restores the lab
     * engine's on/off state from the stored active engine number.
     */
    fun loadSettings(context: Context) {
        if (!libLoaded || !initialized) return
        try {
            setBassBoost(AudioEffectSettings.getBassBoost(context))
            setVirtualizer(AudioEffectSettings.getVirtualizer(context))
            setReverbWet(AudioEffectSettings.getReverbWet(context))
            setLoudnessGain(AudioEffectSettings.getLoudnessGain(context))
            setReverbRoomSize(AudioEffectSettings.getReverbRoomSize(context))
            setReverbDamping(AudioEffectSettings.getReverbDamping(context))
            // The stored list is converted to a FloatArray because the native setter takes a
            // primitive array.
            setEqBands(AudioEffectSettings.getEqBandsList(context).toFloatArray())
            setPresetName(AudioEffectSettings.getSelectedEffectName(context))
            val active = AudioEffectSettings.getActiveEngine(context)
            // 只有引擎 2 开启本 C++ 音效
            when (active) {
                // For example, a stored 1 disables native processing just like 0. A value other
                // than 0, 1 or 2 matches no branch and leaves enabled unchanged.
                0, 1 -> { nativeSetEnabled(false); enabled = false }
                2 -> { nativeSetEnabled(true); enabled = true }
            }
        } catch (e: Exception) { Log.e(TAG, "loadSettings 异常: ${e.message}") }
    }
}
