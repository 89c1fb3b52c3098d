/*
 * Keeps one on/off flag for pushing lyrics to Bluetooth devices in a private SharedPreferences
 * file; it reads as off until it is first set.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.content.SharedPreferences

/**
 * 蓝牙歌词推送设置
 * 控制是否将歌词发送到蓝牙设备
 */
object BluetoothLyricSettings {
    private const val PREF_NAME = "bluetooth_lyric_settings"
    private const val KEY_BLUETOOTH_LYRIC_ENABLED = "bluetooth_lyric_enabled"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun isBluetoothLyricEnabled(context: Context): Boolean {
        return prefs(context).getBoolean(KEY_BLUETOOTH_LYRIC_ENABLED, false)
    }

    fun setBluetoothLyricEnabled(context: Context, enabled: Boolean) {
        // apply() updates the in-memory value at once, so a following isBluetoothLyricEnabled call
        // sees it, while the disk write finishes asynchronously.
        prefs(context).edit().putBoolean(KEY_BLUETOOTH_LYRIC_ENABLED, enabled).apply()
    }
}
