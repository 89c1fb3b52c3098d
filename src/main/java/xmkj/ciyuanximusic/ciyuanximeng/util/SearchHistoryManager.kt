/*
 * Keeps a newest-first list of up to 20 search keywords in private shared preferences, stored as
 * one string joined by a separator. Every change reads the whole list through get, edits it and
 * writes it back; get splits the string and drops blank pieces.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context

object SearchHistoryManager {
    private const val PREF_NAME = "search_history_v3"
    private const val KEY_HISTORY = "history"
    private const val MAX_HISTORY = 20
    private const val SEP = "|||"

    fun save(context: Context, keyword: String) {
        // A keyword containing the separator would split into several entries when read back, so
        // it is not saved.
        if (keyword.isBlank() || keyword.contains(SEP)) return
        val list = get(context).toMutableList()
        // Removing any earlier copy before inserting at the front moves a repeated keyword to the
        // top instead of storing it twice.
        list.remove(keyword)
        list.add(0, keyword)
        // A save adds at most one entry, so dropping the last one is enough: 20 stored plus a new
        // keyword gives 21, and the oldest goes.
        if (list.size > MAX_HISTORY) {
            list.removeAt(list.size - 1)
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_HISTORY, list.joinToString(SEP))
            .apply()
    }

    fun get(context: Context): List<String> {
        val raw = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_HISTORY, null) ?: return emptyList()
        // remove writes an empty string after the last entry goes, and that is read here as no
        // history.
        if (raw.isBlank()) return emptyList()
        return raw.split(SEP).filter { it.isNotBlank() }
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_HISTORY)
            .apply()
    }

    fun remove(context: Context, keyword: String) {
        val list = get(context).toMutableList()
        list.remove(keyword)
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_HISTORY, list.joinToString(SEP))
            .apply()
    }
}
