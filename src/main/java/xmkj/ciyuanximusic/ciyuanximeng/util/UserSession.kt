/*
 * Keeps the signed-in user's profile, token and display settings in one private SharedPreferences
 * file, and exposes each value as a property that reads straight from storage and falls back to a
 * default. init must run before anything is stored: until then every getter returns its fallback
 * and every update quietly does nothing. Some updates also bump the Compose-observed dataVersion
 * counter so UI reading it recomposes, while the avatar, background, username, email, signature
 * and ID updates do not. login writes the whole profile in one edit, reports it, then
 * asynchronously decides whether MusicPlayer's source is enabled; logout wipes the file and
 * disables the source.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

object UserSession {
    private const val PREFS_NAME = "ciyuanxi_user_session"
    private const val KEY_IS_LOGGED_IN = "is_logged_in"
    private const val KEY_USER_ID = "user_id"
    private const val KEY_USERNAME = "username"
    private const val KEY_EMAIL = "email"
    private const val KEY_TOKEN = "token"
    private const val KEY_ROLE = "role"
    private const val KEY_AVATAR_URL = "avatar_url"
    private const val KEY_BACKGROUND_URL = "background_url"
    private const val KEY_CIYUANXI_ID = "ciyuanxi_id"
    private const val KEY_STATUS = "status"

    private const val KEY_SIGNATURE = "signature"
    private const val KEY_SIGNATURE_OPACITY = "signature_opacity"
    private const val KEY_BACKGROUND_BLUR = "background_blur"
    private const val KEY_LISTEN_DURATION = "listen_duration"
    private const val KEY_UNIQUE_SONGS_COUNT = "unique_songs_count"
    private const val KEY_IS_PRETTY_ID = "is_pretty_id"
    private const val KEY_MASTER_QUOTA = "master_quota"

    private const val KEY_DEFAULT_QUALITY = "default_quality"

    private const val KEY_JUST_REGISTERED = "just_registered"

    /**
     * Holds no user data itself, only a counter that Compose readers observe. The private setter
     * means only notifyDataChanged can move it.
     */
    var dataVersion by mutableIntStateOf(0)
        private set

    fun notifyDataChanged() {
        dataVersion++
    }

    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Only the first call opens the file. Later calls, even with a different Context, are
        // ignored.
        if (!::prefs.isInitialized) {
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    /**
     * Returns null instead of touching an uninitialized lateinit, which would throw. This is how
     * getters fall back to defaults and updates become no-ops before init.
     */
    private fun getPreferences(): SharedPreferences? {
        return if (::prefs.isInitialized) prefs else null
    }

    val isLoggedIn: Boolean
        get() = getPreferences()?.getBoolean(KEY_IS_LOGGED_IN, false) ?: false

    val userId: String
        get() = getPreferences()?.getString(KEY_USER_ID, "") ?: ""

    val username: String
        get() = getPreferences()?.getString(KEY_USERNAME, "") ?: ""

    val email: String
        get() = getPreferences()?.getString(KEY_EMAIL, "") ?: ""

    val token: String
        get() = getPreferences()?.getString(KEY_TOKEN, "") ?: ""

    val role: String
        get() = getPreferences()?.getString(KEY_ROLE, "") ?: ""

    val avatarUrl: String
        get() = getPreferences()?.getString(KEY_AVATAR_URL, "") ?: ""

    val backgroundUrl: String
        get() = getPreferences()?.getString(KEY_BACKGROUND_URL, "") ?: ""

    val ciyuanxiId: String
        get() = getPreferences()?.getString(KEY_CIYUANXI_ID, "") ?: ""

    val listenDuration: Int
        get() = getPreferences()?.getInt(KEY_LISTEN_DURATION, 0) ?: 0

    val uniqueSongsCount: Int
        get() = getPreferences()?.getInt(KEY_UNIQUE_SONGS_COUNT, 0) ?: 0

    fun updateListenDuration(seconds: Int) {
        val p = getPreferences() ?: return
        // 数据验证：确保在合理范围内
        val validSeconds = if (seconds < 0 || seconds > 100L * 365 * 24 * 60 * 60) 0 else seconds
        p.edit().putInt(KEY_LISTEN_DURATION, validSeconds).apply()
        notifyDataChanged()
    }

    fun updateUniqueSongsCount(count: Int) {
        val p = getPreferences() ?: return
        // 数据验证：确保在合理范围内
        val validCount = if (count < 0 || count > 1_000_000) 0 else count
        p.edit().putInt(KEY_UNIQUE_SONGS_COUNT, validCount).apply()
        notifyDataChanged()
    }

    /**
     * -1 is the value used when no quota is stored, and login writes it by default too.
     */
    val masterQuota: Int
        get() = getPreferences()?.getInt(KEY_MASTER_QUOTA, -1) ?: -1

    fun updateMasterQuota(quota: Int) {
        val p = getPreferences() ?: return
        // 数据验证：负数忽略，超过 1,000,000 时截断
        if (quota < 0) return
        val validQuota = if (quota > 1_000_000) 1_000_000 else quota
        p.edit().putInt(KEY_MASTER_QUOTA, validQuota).apply()
        notifyDataChanged()
    }

    val isPrettyId: Boolean
        get() = getPreferences()?.getBoolean(KEY_IS_PRETTY_ID, false) ?: false

    fun updatePrettyId(isPretty: Boolean) {
        val p = getPreferences() ?: return
        p.edit().putBoolean(KEY_IS_PRETTY_ID, isPretty).apply()
        notifyDataChanged()
    }

    /**
     * Falls back to "enabled", so a missing status counts as enabled in isStatusEnabled.
     */
    val status: String
        get() = getPreferences()?.getString(KEY_STATUS, "enabled") ?: "enabled"

    val signature: String
        get() = getPreferences()?.getString(KEY_SIGNATURE, "") ?: ""

    val signatureOpacity: Float
        get() = getPreferences()?.getFloat(KEY_SIGNATURE_OPACITY, 0.6f) ?: 0.6f

    val backgroundBlur: Float
        get() = getPreferences()?.getFloat(KEY_BACKGROUND_BLUR, 20f) ?: 20f

    /**
     * Both admin checks also require a non-blank email. A role of "admin" with an empty email
     * therefore yields false.
     */
    val isAdmin: Boolean
        get() = email.isNotBlank() && (role == "admin" || role == "super_admin")

    val isSuperAdmin: Boolean
        get() = email.isNotBlank() && role == "super_admin"

    val isStatusEnabled: Boolean
        get() = status == "enabled"

    /**
     * Unlike the numeric and role updates, this one and the string updates below it do not bump
     * dataVersion.
     */
    fun updateAvatar(avatarUrl: String) {
        val p = getPreferences() ?: return
        p.edit().putString(KEY_AVATAR_URL, avatarUrl).apply()
    }

    fun updateBackground(backgroundUrl: String) {
        val p = getPreferences() ?: return
        p.edit().putString(KEY_BACKGROUND_URL, backgroundUrl).apply()
    }

    fun updateUsername(username: String) {
        val p = getPreferences() ?: return
        p.edit().putString(KEY_USERNAME, username).apply()
    }

    fun updateEmail(email: String) {
        val p = getPreferences() ?: return
        p.edit().putString(KEY_EMAIL, email).apply()
    }

    fun updateSignature(signature: String) {
        val p = getPreferences() ?: return
        p.edit().putString(KEY_SIGNATURE, signature).apply()
    }

    fun updateSignatureOpacity(opacity: Float) {
        val p = getPreferences() ?: return
        // Opacity is kept within 0..1, so 1.4 is stored as 1.0.
        p.edit().putFloat(KEY_SIGNATURE_OPACITY, opacity.coerceIn(0f, 1f)).apply()
        notifyDataChanged()
    }

    fun updateBackgroundBlur(blur: Float) {
        val p = getPreferences() ?: return
        // Blur is kept within 0..30, so 45 becomes 30 and -3 becomes 0.
        p.edit().putFloat(KEY_BACKGROUND_BLUR, blur.coerceIn(0f, 30f)).apply()
        notifyDataChanged()
    }

    fun updateCiyuanxiId(ciyuanxiId: String) {
        val p = getPreferences() ?: return
        p.edit().putString(KEY_CIYUANXI_ID, ciyuanxiId).apply()
    }

    fun updateRole(role: String) {
        val p = getPreferences() ?: return
        p.edit().putString(KEY_ROLE, role).apply()
        notifyDataChanged()
    }

    val defaultQuality: String
        get() = getPreferences()?.getString(KEY_DEFAULT_QUALITY, "standard") ?: "standard"

    val isJustRegistered: Boolean
        get() = getPreferences()?.getBoolean(KEY_JUST_REGISTERED, false) ?: false

    /**
     * login does not touch this flag, but logout's clear resets it to false.
     */
    fun setJustRegistered(just: Boolean) {
        getPreferences()?.edit()?.putBoolean(KEY_JUST_REGISTERED, just)?.apply()
    }

    fun updateDefaultQuality(quality: String) {
        val p = getPreferences() ?: return
        p.edit().putString(KEY_DEFAULT_QUALITY, quality).apply()
        notifyDataChanged()
    }

    fun login(
        userId: String,
        username: String,
        email: String,
        token: String,
        role: String = "",
        avatarUrl: String = "",
        backgroundUrl: String = "",
        ciyuanxiId: String = "",
        status: String = "enabled",
        signature: String = "",
        listenDuration: Int = 0,
        uniqueSongsCount: Int = 0,
        isPrettyId: Boolean = false,
        masterQuota: Int = -1
    ) {
        // Before init, the whole login is skipped, including the stats report and the source
        // update.
        val p = getPreferences() ?: return
        // All fields go through one editor and one apply, so readers never see a half-written
        // profile. Signature opacity, background blur, default quality and the just-registered
        // flag are not written here and keep their previous values.
        p.edit()
            .putBoolean(KEY_IS_LOGGED_IN, true)
            .putString(KEY_USER_ID, userId)
            .putString(KEY_USERNAME, username)
            .putString(KEY_EMAIL, email)
            .putString(KEY_TOKEN, token)
            .putString(KEY_ROLE, role)
            .putString(KEY_AVATAR_URL, avatarUrl)
            .putString(KEY_BACKGROUND_URL, backgroundUrl)
            .putString(KEY_CIYUANXI_ID, ciyuanxiId)
            .putString(KEY_STATUS, status)
            .putString(KEY_SIGNATURE, signature)
            .putInt(KEY_LISTEN_DURATION, listenDuration)
            .putInt(KEY_UNIQUE_SONGS_COUNT, uniqueSongsCount)
            .putBoolean(KEY_IS_PRETTY_ID, isPrettyId)
            .putInt(KEY_MASTER_QUOTA, masterQuota)
            .apply()
        // apply updates the in-memory values at once, so the getters already return the new
        // profile while the disk write is still pending.
        StatsReporter.reportLogin(userId, username, true)
        updateMusicPlayerSourceState()
    }

    fun logout() {
        val p = getPreferences() ?: return
        // clear also drops the display settings and default quality, which fall back to their
        // defaults. This path does not bump dataVersion.
        p.edit().clear().apply()
        MusicPlayer.setSourceEnabled(false)
    }

    /**
     * 更新 MusicPlayer 的音源状态
     * 规则：服务器端音源开启 + 用户已登录 + 用户状态为启用
     * 查询失败时只看登录和用户状态
     */
    private fun updateMusicPlayerSourceState() {
        // Each call creates a new scope on the IO dispatcher that is not tied to any lifecycle.
        // The player state therefore changes some time after login returns.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val serverEnabled = MusicSourceService.isSourceEnabled()
                // isLoggedIn and isStatusEnabled are read when the query finishes. A logout in
                // between makes the result false even if the server reports the source as enabled.
                val shouldEnable = serverEnabled && isLoggedIn && isStatusEnabled
                MusicPlayer.setSourceEnabled(shouldEnable)
            } catch (e: Exception) {
                // Any exception from the server query falls back to the login and status rule
                // alone, so a logged-in, enabled user still gets the source.
                MusicPlayer.setSourceEnabled(isLoggedIn && isStatusEnabled)
            }
        }
    }
}
