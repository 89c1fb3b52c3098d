/*
 * Stores the online stream-cache switch as a single boolean in its own private SharedPreferences
 * file, which these two functions read and write.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context

/**
 * 流媒体在线缓存设置
 */
object StreamCacheSettings {

    private const val PREF_NAME = "stream_cache_settings"
    private const val KEY_ENABLED = "stream_cache_enabled"

    /**
     * 获取流媒体在线缓存是否启用
     */
    fun isEnabled(context: Context): Boolean {
        // Returns false until setEnabled has stored a value, so caching stays off unless it is
        // turned on.
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, false) // 默认关闭
    }

    /**
     * 设置流媒体在线缓存是否启用
     */
    fun setEnabled(context: Context, enabled: Boolean) {
        // apply() writes to disk in the background, but an immediate isEnabled call already sees
        // the new value.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_ENABLED, enabled).apply()
    }
}
