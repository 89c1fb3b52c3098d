/*
 * Keeps the page-animation switch both in a private SharedPreferences file and in a Compose state,
 * so UI reading enabled recomposes whenever setEnabled updates the stored value and the in-memory
 * value together.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

object PageAnimationSettings {
    private const val PREF_NAME = "page_animation_settings"
    private const val KEY_ENABLED = "page_animation_enabled"

    val enabled: MutableState<Boolean> = mutableStateOf(true)
    private var initialized = false

    fun init(context: Context) {
        // The stored value is loaded only on the first call; until then enabled holds the default
        // true, so call this before the UI reads it.
        if (initialized) return
        enabled.value = prefs(context).getBoolean(KEY_ENABLED, true)
        initialized = true
    }

    /**
     * Reads storage directly rather than the in-memory state, so it can differ from enabled before
     * init runs.
     */
    fun isEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_ENABLED, true)

    fun setEnabled(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_ENABLED, on).apply()
        enabled.value = on
    }

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
}
