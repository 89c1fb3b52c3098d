/*
 * Stores the chat-notification switch in private SharedPreferences, defaulting to on, and mirrors
 * it into Compose state for the UI.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import androidx.compose.runtime.mutableStateOf

/**
 * 聊天通知开关设置
 */
object ChatNotificationSettings {
    private const val PREF_NAME = "chat_notification_settings"
    private const val KEY_ENABLED = "chat_notification_enabled"

    val enabled = mutableStateOf(true)

    /**
     * Loads the stored value into the state once. After that, setEnabled keeps storage and state
     * in step.
     */
    fun init(context: Context) {
        if (initialized) return
        enabled.value = prefs(context).getBoolean(KEY_ENABLED, true)
        initialized = true
    }

    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        // apply() writes to disk asynchronously, but the in-memory preferences update at once, so
        // isEnabled sees the new value immediately.
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply()
        enabled.value = on
    }

    private var initialized = false

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
