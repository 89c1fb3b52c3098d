/*
 * Keeps listening statistics in Compose-observable int states backed by SharedPreferences, and
 * init must run first because most public entry points return early until it has. Playback events
 * (onTrackStart, onResume, onTick, onPause, onTrackComplete) drive a per-song timer whose accepted
 * seconds are added to both the current-song count and the running total. finalizeCurrentTrack
 * ends a song, reports it through StatsReporter when it qualifies, and clears all per-song fields.
 * syncFromServer can only raise the totals, and unique songs are tracked as a set of hashes
 * persisted as one joined string.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import androidx.compose.runtime.mutableIntStateOf

import xmkj.ciyuanximusic.ciyuanximeng.player.MusicPlayer

/**
 * 播放追踪器：全局单例
 *
 * 职责：
 * - 跟踪用户听歌时长（秒）
 * - 累计新歌首数（uniqueSongsCount）：每首歌第一次被播放时计入
 * - 当前在听歌曲累计播放时长 + 播放次数（用于上报给服务器）
 *
 * 上报策略：
 * - onTrackStart 时：如果之前有歌曲，先对之前的歌曲收尾并上报
 * - onTrackComplete 时：对当前歌曲收尾并上报
 */
object PlaybackTracker {

    /**
     * The hash set and the unique count are stored under separate keys, so the count can run ahead
     * of the set size once syncFromServer raises it without adding any hashes.
     */
    private const val PREFS_NAME = "ciyuanxi_playback_tracker"
    private const val KEY_TOTAL_LISTEN_SEC  = "total_listen_sec"
    private const val KEY_UNIQUE_SONGS      = "unique_songs_hashes"
    private const val KEY_UNIQUE_COUNT      = "unique_songs_count"

    // 异常值上限
    private const val MAX_REASONABLE_DURATION_SEC = 365 * 24 * 3600  // 1年（秒）
    /**
     * init resets stored values above these caps to 0, and syncFromServer ignores server values
     * above them.
     */
    private const val MAX_REASONABLE_UNIQUE = 100_000                 // 10万首

    private const val TAG = "CiyuanxiTracker"

    // 累计（本地 + 服务器同步）
    private val totalListenSecState = mutableIntStateOf(0)
    /**
     * The value is held in a mutableIntState, so Compose readers recompose when it changes. It is
     * only written by init, syncFromServer and tickNow.
     */
    var totalListenSec: Int
        get() = totalListenSecState.intValue
        private set(v) { totalListenSecState.intValue = v }

    private val uniqueSongsCountState = mutableIntStateOf(0)
    /**
     * After a server sync this can be larger than uniqueHashes.size, and new songs then add 1 on
     * top of the synced value.
     */
    var uniqueSongsCount: Int
        get() = uniqueSongsCountState.intValue
        private set(v) { uniqueSongsCountState.intValue = v }

    // 当前歌曲
    private val currentSongListenedSecState = mutableIntStateOf(0)
    var currentSongListenedSec: Int
        get() = currentSongListenedSecState.intValue
        private set(v) { currentSongListenedSecState.intValue = v }

    // 版本号
    private val dataVersionState = mutableIntStateOf(0)
    /**
     * Incremented on each onTrackStart and each accepted tick, so observers can use it as a change
     * signal.
     */
    var dataVersion: Int
        get() = dataVersionState.intValue
        private set(v) { dataVersionState.intValue = v }

    private var initialized = false
    private var prefs: SharedPreferences? = null
    private var uniqueHashes: MutableSet<String> = mutableSetOf()

    private var currentTrack: MusicPlayer.TrackInfo? = null
    private var currentSongStartMs = 0L
    /**
     * A value of 0 means no timing baseline yet, and tickNow adds nothing until onTick or onResume
     * sets one.
     */
    private var currentSongLastTickMs = 0L
    /**
     * Set to 1 on track start, raised by incrementPlayCount and cleared to 0 when the song is
     * finalized.
     */
    private var currentPlayCount = 0
    private var isPaused = false

    /** 从 SharedPreferences 加载本地缓存（含异常值安全阀） */
    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // prefs was assigned on the previous line, so the !! cannot fail here.
        var total = prefs!!.getInt(KEY_TOTAL_LISTEN_SEC, 0)
        var unique = prefs!!.getInt(KEY_UNIQUE_COUNT, 0)

        // 安全阀：本地异常值 → 重置为 0
        if (total > MAX_REASONABLE_DURATION_SEC) {
            Log.w(TAG, "init: 检测到本地 totalListenSec 异常 ($total 秒 > 1年)，已重置为 0")
            total = 0
            prefs!!.edit().putInt(KEY_TOTAL_LISTEN_SEC, 0).apply()
        }
        if (unique > MAX_REASONABLE_UNIQUE) {
            Log.w(TAG, "init: 检测到本地 uniqueSongsCount 异常 ($unique > $MAX_REASONABLE_UNIQUE)，已重置为 0")
            unique = 0
            prefs!!.edit().putInt(KEY_UNIQUE_COUNT, 0).apply()
            // The hash string is cleared together with the count, so both the set and the count
            // restart empty.
            prefs!!.edit().putString(KEY_UNIQUE_SONGS, "").apply()
        }

        totalListenSec = total
        uniqueSongsCount = unique
        val hashesStr = prefs!!.getString(KEY_UNIQUE_SONGS, "") ?: ""
        // The empty case is handled separately because splitting an empty string yields one empty
        // element, which would be loaded as a hash.
        uniqueHashes = if (hashesStr.isEmpty()) mutableSetOf() else hashesStr.split(SEP).toMutableSet()
        initialized = true
        Log.i(TAG, "init 完成: totalListenSec=$totalListenSec, uniqueSongsCount=$uniqueSongsCount")
    }

    /**
     * 从服务器同步听歌数据
     * 服务器数值取较大值
     */
    fun syncFromServer(serverListenSec: Int, serverUniqueCount: Int) {
        // Only larger server values are applied. For example, local 500 and server 300 keeps 500,
        // while server 900 replaces it and is persisted.
        if (!initialized) return

        // 安全阀：服务器异常值直接拒绝
        if (serverListenSec > MAX_REASONABLE_DURATION_SEC) {
            Log.w(TAG, "syncFromServer: 服务器听歌时长异常 $serverListenSec 秒 > 1年上限，跳过同步")
            return
        }
        if (serverUniqueCount > MAX_REASONABLE_UNIQUE) {
            Log.w(TAG, "syncFromServer: 服务器新歌数异常 $serverUniqueCount，跳过同步")
            return
        }

        if (serverListenSec > totalListenSec) {
            totalListenSec = serverListenSec
            prefs?.edit()?.putInt(KEY_TOTAL_LISTEN_SEC, totalListenSec)?.apply()
        }
        if (serverUniqueCount > uniqueSongsCount) {
            uniqueSongsCount = serverUniqueCount
            prefs?.edit()?.putInt(KEY_UNIQUE_COUNT, uniqueSongsCount)?.apply()
        }
        Log.i(TAG, "syncFromServer: totalListenSec=$totalListenSec, uniqueSongsCount=$uniqueSongsCount")
    }

    /** 未登录不累计 */
    private fun isLoggedIn(): Boolean {
        val loggedIn = UserSession.isLoggedIn
        if (!loggedIn) {
            Log.d(TAG, "未登录，跳过播放追踪")
        }
        return loggedIn
    }

    /** 播放新歌 */
    fun onTrackStart(track: MusicPlayer.TrackInfo, prevEndAction: String = "switch") {
        if (!initialized) {
            Log.w(TAG, "onTrackStart: 未初始化，跳过")
            return
        }
        // When logged out, the previous song is still finalized, and finalizeCurrentTrack then
        // sees the logged-out state and clears it without reporting. The new track is never
        // recorded.
        if (!isLoggedIn()) {
            if (currentTrack != null) {
                finalizeCurrentTrack(prevEndAction)
            }
            return
        }
        Log.d(TAG, "onTrackStart: ${track.name} - ${track.artist} (hash=${track.hash}, prevEndAction=$prevEndAction)")
        if (currentTrack != null) {
            finalizeCurrentTrack(action = prevEndAction)
        }
        currentTrack = track
        currentSongStartMs = System.currentTimeMillis()
        currentSongLastTickMs = 0L  // 重置，等待第一个tick
        currentSongListenedSec = 0
        currentPlayCount = 1
        isPaused = false

        // Tracks with an empty hash are never counted as new songs.
        if (track.hash.isNotEmpty() && !uniqueHashes.contains(track.hash)) {
            uniqueHashes.add(track.hash)
            uniqueSongsCount += 1
            persistUnique()
            Log.d(TAG, "新增新歌: ${track.name}, 新歌总数=$uniqueSongsCount")
        }

        bumpVersion()
    }

    /** 歌曲自然播完 */
    fun onTrackComplete() {
        if (!initialized) return
        // When logged out, the per-song fields are cleared directly instead of finalizing, so
        // nothing is reported.
        if (!isLoggedIn()) {
            currentTrack = null
            currentSongLastTickMs = 0L
            currentSongStartMs = 0L
            currentSongListenedSec = 0
            currentPlayCount = 0
            return
        }
        Log.d(TAG, "onTrackComplete: ${currentTrack?.name}")
        if (currentTrack != null) {
            finalizeCurrentTrack(action = "complete")
        }
    }

    /** 暂停时调用 */
    fun onPause() {
        if (!initialized) return
        // Counting the interval since the last tick before pausing keeps the time played up to the
        // pause.
        if (currentSongLastTickMs > 0) {
            tickNow()
        }
        isPaused = true
        Log.d(TAG, "onPause: currentSongListenedSec=$currentSongListenedSec")
    }

    /** 恢复播放时调用 */
    fun onResume() {
        if (!initialized) return
        val now = System.currentTimeMillis()
        // Resuming from a pause sets a fresh baseline, so the paused interval is never counted.
        if (isPaused) {
            currentSongLastTickMs = now
            isPaused = false
            Log.d(TAG, "onResume: 从暂停恢复, 基准=$now")
        } else if (currentSongLastTickMs == 0L) {
            currentSongLastTickMs = now
            Log.d(TAG, "onResume: 首次开始计时, 基准=$now")
        }
    }

    /** 计时回调：首次调用只设置基准，之后按经过时间累加 */
    fun onTick() {
        if (!initialized) return
        if (isPaused || currentTrack == null) return
        if (!isLoggedIn()) return
        // The first tick after a start only sets the baseline, and counting begins on the
        // following tick.
        if (currentSongLastTickMs == 0L) {
            currentSongLastTickMs = System.currentTimeMillis()
            return
        }
        tickNow()
    }

    /** 内部：按实际经过时间累加 */
    private fun tickNow() {
        if (!initialized) return
        if (currentSongLastTickMs <= 0) return
        val now = System.currentTimeMillis()
        // Integer division floors the gap. For example, a last tick at 10_000 ms and a now of
        // 12_900 ms gives 2 seconds, the baseline moves to now, and the extra 900 ms is dropped. A
        // gap under 1 s leaves the baseline in place, so it keeps growing until a later tick.
        val elapsedSec = ((now - currentSongLastTickMs) / 1000).toInt()
        // A gap over 5 s, such as 30 s while the app was suspended, only moves the baseline. A
        // negative gap caused by a clock change adds nothing and keeps the old baseline.
        if (elapsedSec in 1..5) {
            currentSongListenedSec += elapsedSec
            totalListenSec += elapsedSec
            // 立即持久化
            prefs?.edit()?.putInt(KEY_TOTAL_LISTEN_SEC, totalListenSec)?.apply()
            currentSongLastTickMs = now
            bumpVersion()
        } else if (elapsedSec > 5) {
            // 超过5秒视为异常间隔：只重置基准，不累加
            Log.w(TAG, "tickNow: 检测到异常间隔 ${elapsedSec}s，跳过累加并重置基准")
            currentSongLastTickMs = now
        }
    }

    /** 当前歌收尾 */
    private fun finalizeCurrentTrack(action: String) {
        val track = currentTrack ?: return
        if (!isLoggedIn()) {
            Log.d(TAG, "finalizeCurrentTrack: 未登录，清空状态不上报")
            currentTrack = null
            currentSongStartMs = 0L
            currentSongLastTickMs = 0L
            currentSongListenedSec = 0
            currentPlayCount = 0
            isPaused = false
            return
        }
        // A final tick picks up the seconds since the last tick before the listened time is read.
        tickNow()
        val startMs = currentSongStartMs
        val endMs = System.currentTimeMillis()
        val listened = currentSongListenedSec
        val playCount = currentPlayCount
        Log.d(TAG, "finalizeCurrentTrack: ${track.name} action=$action listenedSec=$listened playCount=$playCount startMs=$startMs endMs=$endMs")

        // 自然播完总是上报；其余情况至少听3秒才上报
        val shouldReport = listened >= 3 || action == "complete"

        if (shouldReport) {
            try {
                StatsReporter.reportUserBehavior(track, action, listened, playCount, listened, startMs, endMs)
            } catch (e: Exception) {
                // The exception is caught so that the state reset below always runs, even when
                // reporting fails.
                Log.e(TAG, "reportUserBehavior 异常", e)
            }
        } else {
            Log.d(TAG, "finalizeCurrentTrack: 聆听时长过短(${listened}s)，跳过上报")
        }

        currentTrack = null
        currentSongStartMs = 0L
        currentSongLastTickMs = 0L
        currentSongListenedSec = 0
        currentPlayCount = 0
        isPaused = false
    }

    /** 手动上报当前歌曲累计的所有数据 */
    fun flushCurrentTrack() {
        if (!initialized) return
        if (currentTrack == null) return
        Log.d(TAG, "flushCurrentTrack: ${currentTrack?.name}")
        // Flushing finalizes with "switch", so the song is only reported once at least 3 seconds
        // have been counted.
        finalizeCurrentTrack("switch")
    }

    /** 累计播放次数 */
    fun incrementPlayCount() {
        // There is no initialized or track check here, so a call made with no current track is
        // wiped out by the next onTrackStart.
        currentPlayCount++
    }

    private fun bumpVersion() { dataVersion++ }

    private fun persistUnique() {
        if (!initialized) return
        // The joined hashes and the count are written in one edit, so both keys are saved
        // together.
        prefs?.edit()
            ?.putString(KEY_UNIQUE_SONGS, uniqueHashes.joinToString(SEP))
            ?.putInt(KEY_UNIQUE_COUNT, uniqueSongsCount)
            ?.apply()
    }

    fun formatTotalListenDuration(totalSec: Int = totalListenSec): String {
        // The result shows whole hours and minutes only. For example, 3725 gives "1小时2分钟", 7200
        // gives "2小时", and 59 gives "0分钟".
        if (totalSec <= 0) return "0分钟"
        val h = totalSec / 3600
        val m = (totalSec % 3600) / 60
        return when {
            h > 0 && m > 0 -> "${h}小时${m}分钟"
            h > 0          -> "${h}小时"
            else            -> "${m}分钟"
        }
    }

    /**
     * This separator is used both to join hashes in persistUnique and to split them again in init.
     */
    private const val SEP = "|"
}
