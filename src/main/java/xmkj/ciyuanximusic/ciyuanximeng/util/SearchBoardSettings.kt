/*
 * Stores one on/off flag in private shared preferences; isEnabled reads it as true until something
 * has been stored, and setEnabled writes it in the background through apply.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context

object SearchBoardSettings {
    private const val PREF_NAME = "search_board_settings"
    private const val KEY_ENABLED = "search_board_enabled"

    fun isEnabled(context: Context): Boolean {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getBoolean(KEY_ENABLED, true)
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_ENABLED, enabled)
            .apply()
    }
}
