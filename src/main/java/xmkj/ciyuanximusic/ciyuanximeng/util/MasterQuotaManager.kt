/*
 * Tracks a master-export download quota, read from UserSession.masterQuota when logged in and from
 * a private SharedPreferences int otherwise, and exposes a Compose-observed version counter that
 * each change bumps so the UI calls getQuota() again. init must run before any path that reaches
 * prefs(), or prefs() throws IllegalStateException. deductForExport checks the balance first, then
 * either sends a cloud deduction through StatsReporter and bumps the version only when the
 * callback reports a non-negative remaining count, or subtracts locally and bumps at once.
 * loadUsageRecords fetches one page of deduction history over HTTP on the IO dispatcher, parses
 * the JSON into UsageRecord and replaces usageRecords on the main thread, guarded by an in-flight
 * flag and a 30-second cache timestamp.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 母带下载券管理器
 *
 * ═══════════════════════════════════════════════════════════════
 * 【缓存规范】
 * ═══════════════════════════════════════════════════════════════
 *
 * 1. 内存缓存
 *    - dataVersion：数据版本号（mutableIntStateOf），变化驱动所有 UI 实时刷新
 *    - usageRecords：使用记录列表（mutableStateListOf）
 *    - isLoadingUsageRecords：使用记录加载中标志，防止重复请求
 *
 * 2. 本地持久化（SharedPreferences: "ciyuanxi_master_quota"）
 *    - KEY_LOCAL_QUOTA (Int)：未登录时的本地下载券余额
 *
 * 3. 数据读取
 *    - getQuota()：登录 → UserSession.masterQuota；未登录 → 本地 SP
 *
 * 4. 登录同步（onLoginSync）
 *    - 此处仅递增版本号。
 *
 * 5. 数据更新（每次变动均递增版本号 bumpVersion()）
 *    - 登录后云端扣减成功 → 版本号递增
 *    - 未登录本地扣减 → 版本号递增
 *
 * 6. 登出（onLogout）
 *    - 本地 KEY_LOCAL_QUOTA 不变（保留未登录时的余额）
 *
 * 7. 首次启动
 *    - 本地 KEY_LOCAL_QUOTA 默认值 = LOCAL_DEFAULT_QUOTA（未登录额度）
 *
 * ═══════════════════════════════════════════════════════════════
 */
object MasterQuotaManager {

    // ===== 常量 =====
    internal const val LOCAL_INIT_QUOTA  = 100   // 首次安装默认下载券

    // SP 键
    private const val PREFS_NAME         = "ciyuanxi_master_quota"
    private const val KEY_LOCAL_QUOTA    = "local_master_quota"

    // 本地默认下载券余额（SP 中无值时的读取默认值）
    private const val LOCAL_DEFAULT_QUOTA = LOCAL_INIT_QUOTA

    private const val TAG                = "MasterQuota"

    // ===== 内存缓存 =====
    private var prefs: SharedPreferences? = null

    // ── 数据版本号（变化即驱动所有 UI 实时刷新） ────────────────
    /** 任何数据变更（下载券变化 / 扣减 / 登录 / 登出）都会递增此值 */
    var dataVersion: Int
        get()      = dataVersionState.intValue
        /**
         * The setter is private, so only bumpVersion changes the value; because it writes through
         * mutableIntStateOf, any composable that read dataVersion recomposes on each bump.
         */
        private set(v) { dataVersionState.intValue = v }
    private val dataVersionState = mutableIntStateOf(0)

    // ── 使用记录（内存） ──────────────────────────────────────
    val usageRecords = mutableStateListOf<UsageRecord>()
    /**
     * The IO coroutine's finally block writes this flag, while callers of loadUsageRecords read it
     * on their own thread.
     */
    @Volatile internal var isLoadingUsageRecords = false
    /**
     * Epoch milliseconds of the last response whose JSON code was 200; it stays 0 until then.
     */
    internal var usageRecordsCacheTime: Long = 0L
    private const val USAGE_RECORDS_CACHE_DURATION = 30_000L  // 使用记录 30s 缓存

    /**
     * One row of the server's deduction history; createdAt is converted from seconds while
     * parsing, e.g. 1700000000 becomes 1700000000000.
     */
    data class UsageRecord(
        val id: Long,
        val ciyuanxiId: String,
        val songName: String,
        val singer: String,
        val masterType: String,
        val reason: String,
        val deductedCount: Int,
        val remainingAfter: Int,
        val createdAt: Long   // timestampSeconds × 1000
    )

    // ==================== 降级策略 ====================

    /**
     * 降级音质链（SUPER → HIGH → STANDARD）
     */
    val FALLBACK_QUALITIES = listOf(
        MusicSourceService.Quality.SUPER   ,
        MusicSourceService.Quality.HIGH    ,
        MusicSourceService.Quality.STANDARD
    )

    // ==================== 初始化 ====================

    /**
     * 初始化管理器
     * 使用前必须调用，仅记录 SP 引用
     */
    fun init(context: Context) {
        /**
         * The null check makes repeated init calls no-ops, and the stored reference is the
         * application context rather than the caller's context.
         */
        if (prefs == null) {
            prefs = context.applicationContext
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }
    }

    private fun prefs(): SharedPreferences =
        prefs ?: throw IllegalStateException("MasterQuotaManager 未初始化，请先调用 init(context)")

    // ───────────────────────────────── 下载券相关 ─────────────────────────────────

    /**
     * 获取当前用户的母带下载券余额
     * - 已登录：直接读 UserSession.masterQuota（小于 0 时返回默认值）
     * - 未登录：读本地 SP
     */
    fun getQuota(): Int {
        if (UserSession.isLoggedIn) {
            // A negative session balance is replaced by LOCAL_DEFAULT_QUOTA, e.g. -1 reads as 100.
            return UserSession.masterQuota.takeIf { it >= 0 } ?: LOCAL_DEFAULT_QUOTA
        }
        // With no stored key, as on first launch, this returns 100.
        return prefs().getInt(KEY_LOCAL_QUOTA, LOCAL_DEFAULT_QUOTA)
    }

    /**
     * 检查下载券是否足够（余额 > 0）
     */
    fun hasQuota(): Boolean = getQuota() > 0

    // ───────────────────────────────── 扣减 ─────────────────────────────────

    /**
     * 扣减下载券
     * - 已登录：通过 StatsReporter 走云端扣减接口；回调成功后递增 dataVersion
     * - 未登录：本地直接扣减，递增 dataVersion
     * - 余额不足时返回 false，不执行扣减
     *
     * @param deductCount 每次扣减的券数量（至少 1 张）
     * @return true=已扣减或扣减请求已发送，false=余额不足
     */
    fun deductForExport(songName: String, singer: String, masterType: String, deductCount: Int = 1): Boolean {
        // Zero or negative requests are raised to 1, e.g. deductCount = -3 deducts one coupon.
        val count = deductCount.coerceAtLeast(1)
        val currentQuota = getQuota()
        // With 2 coupons and count 3, this returns false and nothing is written or bumped.
        if (currentQuota < count) {
            Log.d(TAG, "⏭ 母带下载券不足（需 $count 张），跳过扣减")
            return false
        }
        // For logged-in users, true only means the request was sent; a failed callback (remaining
        // < 0) leaves dataVersion unchanged, so no refresh is triggered.
        if (UserSession.isLoggedIn) {
            // 登录用户：云端扣减
            StatsReporter.reportQuotaDeduct(
                "master_export",
                songName,
                singer,
                masterType,
                count
            ) { remaining ->
                if (remaining >= 0) {
                    Log.d(TAG, "✓ 云端下载券扣减 $count 张成功，剩余 $remaining 张")
                    bumpVersion()
                } else {
                    Log.w(TAG, "云端下载券扣减失败（网络异常），不更新本地缓存")
                }
            }
        } else {
            // 未登录：本地扣减，递增版本号
            val newQuota = (prefs().getInt(KEY_LOCAL_QUOTA, LOCAL_DEFAULT_QUOTA) - count).coerceAtLeast(0)
            prefs().edit().putInt(KEY_LOCAL_QUOTA, newQuota).apply()
            Log.d(TAG, "✓ 本地下载券扣减 $count 张，剩余 $newQuota 张（未登录）")
            bumpVersion()
        }
        return true
    }

    // ───────────────────────────────── 登录 / 登出 ─────────────────────────────────

    /**
     * 登录成功后调用：递增 dataVersion
     * 通知所有感知 dataVersion 的 UI 重组刷新。
     */
    fun onLoginSync() {
        // Any exception from bumpVersion is swallowed, so login handling continues regardless.
        try {
            bumpVersion()
        } catch (_: Exception) {}
    }

    /**
     * 登出时调用：递增 dataVersion（触发 UI 切换到本地数据）
     * 本地 KEY_LOCAL_QUOTA 不变（保留未登录时的余额）
     */
    fun onLogout() {
        bumpVersion()
    }

    /**
     * 重置本地下载券余额
     */
    fun resetLocalQuota() {
        // The stored balance is set back to 100 whether or not a user is logged in; only the local
        // value changes.
        prefs().edit().putInt(KEY_LOCAL_QUOTA, LOCAL_DEFAULT_QUOTA).apply()
        bumpVersion()
    }

    // ===== 版本号控制 =====

    private fun bumpVersion() {
        dataVersion++
    }

    // ==================== 使用记录 ====================

    /**
     * 从服务端加载使用记录
     *
     * 缓存策略：
     * - 内存缓存：usageRecords 列表，30s 内有效（加载完成后记录缓存时间）
     * - forceRefresh=true 时，忽略缓存强制请求
     * - isLoadingUsageRecords 标志：防止重复请求
     *
     * @param limit  每页条数（默认50条）
     * @param offset 分页偏移量（默认0）
     */
    fun loadUsageRecords(limit: Int = 50, offset: Int = 0, forceRefresh: Boolean = false) {
        // Logged-out users or a blank ciyuanxiId get an empty list and no request.
        if (!UserSession.isLoggedIn) {
            usageRecords.clear()
            return
        }
        val id = UserSession.ciyuanxiId
        if (id.isEmpty()) { usageRecords.clear(); return }

        // ── 缓存检查：30s 内无需重复请求 ──
        if (isLoadingUsageRecords) return
        val now = System.currentTimeMillis()
        // A cache hit needs no force, a non-empty list and an age under 30000 ms; a call 12000 ms
        // after loading is skipped, and an empty list is never served from cache.
        if (!forceRefresh && usageRecords.isNotEmpty() &&
            (now - usageRecordsCacheTime) < USAGE_RECORDS_CACHE_DURATION) {
            Log.d(TAG, "使用记录缓存命中，跳过请求（缓存时长 ${USAGE_RECORDS_CACHE_DURATION / 1000}s）")
            return
        }
        isLoadingUsageRecords = true

        // Each call launches on a new scope with the IO dispatcher; the returned Job is not kept.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val urlStr = "https://api.quota-service.example/index.php" +
                    "?action=get_master_quota_usage&ciyuanxi_id=${URLEncoder.encode(id, "UTF-8")}&limit=$limit&offset=$offset"
                val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
                    requestMethod  = "GET"
                    connectTimeout = 8000
                    readTimeout    = 8000
                }
                val (code, resp) = try {
                    val c = conn.responseCode
                    // A 2xx status reads inputStream, any other reads errorStream, and a null
                    // stream yields an empty string.
                    c to ((if (c in 200..299) conn.inputStream else conn.errorStream)
                        ?.bufferedReader()?.use { it.readText() } ?: "")
                } finally {
                    // The connection is closed even when reading the body throws.
                    conn.disconnect()
                }
                Log.d(TAG, "使用记录响应[$code]: $resp")

                // An empty or non-JSON body throws here, and the catch below clears the list.
                val json = JSONObject(resp)
                // Success is judged by the JSON code field, not the HTTP status.
                if (json.optInt("code") == 200) {
                    val data = json.optJSONObject("data")
                    val arr  = data?.optJSONArray("records")
                    if (arr != null) {
                        val list = mutableListOf<UsageRecord>()
                        for (i in 0 until arr.length()) {
                            // Non-object entries are skipped; missing fields default to
                            // deductedCount 1 and remainingAfter 0.
                            val r = arr.optJSONObject(i) ?: continue
                            list.add(UsageRecord(
                                id            = r.optLong("id"),
                                ciyuanxiId    = r.optString("ciyuanxi_id"),
                                songName      = r.optString("song_name"),
                                singer        = r.optString("singer"),
                                masterType    = r.optString("master_type"),
                                reason        = r.optString("reason"),
                                deductedCount = r.optInt("deducted_count", 1),
                                remainingAfter= r.optInt("remaining_after", 0),
                                createdAt     = r.optLong("created_at_ts", 0L) * 1000L
                            ))
                        }
                        // The observed SnapshotStateList is only mutated on Main, and it is
                        // cleared and refilled in one block.
                        withContext(Dispatchers.Main) {
                            usageRecords.clear(); usageRecords.addAll(list)
                        }
                    } else {
                        withContext(Dispatchers.Main) { usageRecords.clear() }
                    }
                    // The timestamp is set on every code-200 response, including ones without a
                    // records array.
                    usageRecordsCacheTime = System.currentTimeMillis()
                } else {
                    // Any other JSON code empties the list and leaves the cache time unchanged.
                    withContext(Dispatchers.Main) { usageRecords.clear() }
                }
            } catch (e: Exception) {
                Log.w(TAG, "加载使用记录失败: ${e.message}")
                withContext(Dispatchers.Main) { usageRecords.clear() }
            } finally {
                // The flag is cleared after both success and failure, so the next call can request
                // again.
                isLoadingUsageRecords = false
            }
        }
    }

}
