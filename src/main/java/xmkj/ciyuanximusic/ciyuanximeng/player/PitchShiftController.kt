/*
 * Wraps a native pitch shifter behind guarded entry points. The library is loaded once, when the
 * object is first used. Native calls run only after init succeeds, and setPitch, processSamples,
 * reset and release do nothing otherwise. Two volatile flags share that state across threads.
 */
package xmkj.ciyuanximusic.ciyuanximeng.player

import android.util.Log

object PitchShiftController {

    private const val TAG = "PitchShiftController"
    @Volatile
    private var isInitialized = false
    @Volatile
    private var isLoaded = false

    init {
        try {
            System.loadLibrary("ciyuanxi_native_audio")
            isLoaded = true
            Log.i(TAG, "原生库加载成功")
        } catch (e: UnsatisfiedLinkError) {
            Log.w(TAG, "原生库加载失败（仅影响 C++ 变调，倍速仍可用）: ${e.message}")
            // With this false, init returns false and every other call stays a no-op.
            isLoaded = false
        }
    }

    // ===== JNI 声明 =====

    @JvmStatic
    private external fun nativeInit(sampleRate: Float): Boolean

    @JvmStatic
    private external fun nativeSetPitch(semitones: Float)

    @JvmStatic
    private external fun nativeProcess(buf: ShortArray, len: Int)

    @JvmStatic
    private external fun nativeReset()

    @JvmStatic
    private external fun nativeRelease()

    // ===== 生命周期 =====

    fun init(sampleRate: Float): Boolean {
        if (!isLoaded) return false
        // A repeat init after success returns true without calling nativeInit again.
        if (isInitialized) return true
        isInitialized = nativeInit(sampleRate)
        return isInitialized
    }

    fun setPitch(semitones: Float) {
        if (!isInitialized) return
        // Limits the shift to one octave each way, so 15 becomes 12 and -20 becomes -12.
        val clamped = semitones.coerceIn(-12f, 12f)
        nativeSetPitch(clamped)
    }

    fun processSamples(buf: ShortArray, len: Int) {
        if (!isInitialized) return
        nativeProcess(buf, len)
    }

    fun reset() {
        if (!isInitialized) return
        nativeReset()
    }

    fun release() {
        if (!isInitialized) return
        nativeRelease()
        // Cleared after release so that a later init runs nativeInit again.
        isInitialized = false
    }
}
