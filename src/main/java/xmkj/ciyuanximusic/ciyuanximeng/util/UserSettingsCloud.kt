/*
 * Syncs a logged-in user's settings with a server. One suspend call fetches the settings and
 * writes each into its local settings holder. Two fire-and-forget calls each send a single changed
 * value. All three first read login state and the id from UserSession, and they do nothing when
 * logged out or when the id is empty. Pulls run on the IO dispatcher and report success as a
 * Boolean, while pushes launch their own IO coroutine and only log failures.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 用户设置云端同步工具类。
 *  - [pullAndApply] 拉取云端设置并直接写入本地各设置类
 *  - [pushField] 把单个设置项的最新值推送给云端
 *  - [pushDefaultQuality] 推送默认音质到云端
 */
object UserSettingsCloud {

    private const val TAG = "UserSettingsCloud"

    /** 拉取云端设置并应用到本地，成功时返回 true。 */
    suspend fun pullAndApply(context: Context): Boolean = withContext(Dispatchers.IO) {
        if (!UserSession.isLoggedIn) return@withContext false
        val id = UserSession.ciyuanxiId
        if (id.isEmpty()) return@withContext false
        try {
            val req = JSONObject().apply { put("ciyuanxi_id", id) }.toString()
            val resp = AppApiService.postSigned("get_user_settings", req)
            // Any code other than 200 counts as failure before anything local is written, and that
            // includes a missing code, which optInt reads as 0.
            if (resp.optInt("code") != 200) return@withContext false
            val data = resp.optJSONObject("data") ?: return@withContext false

            // 每个字段写入对应的本地设置类，缺省值按字段各自约定
            StreamCacheSettings.setEnabled(context, data.optInt("stream_cache_enabled", 1) == 1)
            StartupPlaySettings.setEnabled(context, data.optInt("startup_play_enabled", 0) == 1)
            BluetoothLyricSettings.setBluetoothLyricEnabled(
                context,
                data.optInt("bluetooth_lyric_enabled", 0) == 1
            )
            DownloadManagerUtil.setIncludeLyric(context, data.optInt("download_lyric_enabled", 1) == 1)
            DownloadManagerUtil.setIncludeCover(context, data.optInt("download_cover_enabled", 1) == 1)
            DownloadManagerUtil.setIncludeArtist(context, data.optInt("download_artist_enabled", 0) == 1)
            SearchBoardSettings.setEnabled(context, data.optInt("search_board_enabled", 1) == 1)
            PageAnimationSettings.setEnabled(context, data.optInt("page_animation_enabled", 1) == 1)

            // 默认音质非空时写入 UserSession，服务端未返回时按 "standard" 处理
            val dq = data.optString("default_quality", "standard")
            // A missing key already yields "standard", so this check only skips an empty string
            // the server actually sent.
            if (dq.isNotEmpty()) {
                UserSession.updateDefaultQuality(dq)
            }
            true
        } catch (e: Exception) {
            Log.w(TAG, "拉取云端设置失败: ${e.message}")
            false
        }
    }

    /** 单点推送设置项到云端（只推该字段）。 */
    fun pushField(fieldName: String, enabled: Boolean) {
        if (!UserSession.isLoggedIn) return
        val id = UserSession.ciyuanxiId
        if (id.isEmpty()) return
        // The id is captured before launching, and the caller returns at once without awaiting the
        // request.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject().apply {
                    put("ciyuanxi_id", id)
                    // Booleans go out as 1/0, the same encoding pullAndApply reads back.
                    put(fieldName, if (enabled) 1 else 0)
                }.toString()
                AppApiService.postSigned("update_user_settings", json)
            } catch (e: Exception) {
                Log.w(TAG, "推送云端设置[$fieldName]失败: ${e.message}")
            }
        }
    }

    /** 推送默认音质变化。 */
    fun pushDefaultQuality(quality: String) {
        if (!UserSession.isLoggedIn) return
        val id = UserSession.ciyuanxiId
        if (id.isEmpty()) return
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject().apply {
                    put("ciyuanxi_id", id)
                    put("default_quality", quality)
                }.toString()
                // The response is not checked, so only thrown exceptions are logged.
                AppApiService.postSigned("update_user_settings", json)
            } catch (e: Exception) {
                Log.w(TAG, "推送默认音质失败: ${e.message}")
            }
        }
    }
}
