/*
 * Stores the startup-play switch as a single boolean in a private SharedPreferences file, which
 * these two functions read and write.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context

/**
 * 启动播放设置
 */
object StartupPlaySettings {

    private const val PREF_NAME = "startup_play_settings"
    private const val KEY_ENABLED = "startup_play_enabled"

    /**
     * 获取启动播放是否启用
     */
    fun isEnabled(context: Context): Boolean {
        // Returns true until setEnabled has stored a value.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true) // 默认开启
    }

    /**
     * 设置启动播放是否启用
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() writes to disk in the background, but an immediate isEnabled call already sees
        // the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
