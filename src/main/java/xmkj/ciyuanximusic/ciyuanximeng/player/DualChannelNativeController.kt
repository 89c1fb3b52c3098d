package xmkj.ciyuanximusic.ciyuanximeng.player

import android.util.Log

/**
 * 原生双耳道音频处理 JNI 控制器
 *
 * 通过 JNI 调用 Native 层的双耳道音频处理函数，在 Native 层
 * 对 PCM 音频数据进行处理。
 *
 * 如果 native 库未加载，所有方法自动静默降级（不崩溃）。
 *
 * 使用方式：
 * 1. 单例 object，通过 processSamples() 处理音频数据
 * 2. processSamples() 由 DualChannelAudioProcessor 在 queueInput() 中调用
 */
object DualChannelNativeController {

    private const val TAG = "DualChannelNative"

    /**
     * Set only in init. When false, every method below returns without calling native code.
     */
    private var libLoaded = false

    init {
        try {
            // Runs on first access to this object. A load failure is caught so that the processor
            // falls back to pass-through.
            System.loadLibrary("ciyuanxi_native_audio")
            libLoaded = true
            Log.i(TAG, "双耳道 native 库加载成功")
        } catch (e: UnsatisfiedLinkError) {
            libLoaded = false
            Log.w(TAG, "双耳道 native 库加载失败（UnsatisfiedLinkError）")
        } catch (e: Exception) {
            libLoaded = false
            Log.w(TAG, "双耳道 native 库加载失败: ${e.message}")
        }
    }

    /**
     * native 库是否可用
     */
    fun isNativeAvailable(): Boolean = libLoaded

    /**
     * 处理 PCM 音频数据
     * @param buffer PCM 数据（ShortArray）
     * @param isLeftEar true=左耳, false=右耳
     */
    fun processSamples(buffer: ShortArray, isLeftEar: Boolean) {
        if (!libLoaded) return
        try {
            // The caller reads the results back from the same array.
            nativeDualChannelProcess(buffer, isLeftEar)
        } catch (e: Exception) {
            Log.e(TAG, "nativeDualChannelProcess 异常: ${e.message}")
        }
    }

    /**
     * 重置 native 处理状态
     */
    fun reset() {
        if (!libLoaded) return
        try {
            nativeDualChannelReset()
        } catch (e: Exception) {
            Log.e(TAG, "nativeDualChannelReset 异常: ${e.message}")
        }
    }

    // ---- native 方法 ----
    private external fun nativeDualChannelProcess(buffer: ShortArray, isLeftEar: Boolean)
    private external fun nativeDualChannelReset()
}
