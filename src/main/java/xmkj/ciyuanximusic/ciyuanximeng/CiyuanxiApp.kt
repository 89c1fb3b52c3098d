/*
 * Sets up the application process: crash handling is installed synchronously on the main thread,
 * then the remaining managers start one after another in a background coroutine. Each step has its
 * own try/catch, so a failure is only logged and the later steps still run.
 */
package xmkj.ciyuanximusic.ciyuanximeng

import android.app.Application
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.util.ChatNotificationManager
import xmkj.ciyuanximusic.ciyuanximeng.util.CrashHandler
import xmkj.ciyuanximusic.ciyuanximeng.util.MasterQuotaManager
import xmkj.ciyuanximusic.ciyuanximeng.util.StatsReporter

class CiyuanxiApp : Application() {

    companion object {
        private const val TAG = "CiyuanxiApp"
    }

    /**
     * Uses the IO dispatcher so startup work stays off the main thread.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()

        // ① 最先注册崩溃处理
        try {
            CrashHandler.init(this)
        } catch (e: Throwable) {
            // 自己崩了也不能传播——否则 Application 创建失败
            android.util.Log.e(TAG, "CrashHandler 初始化失败", e)
        }

        // ② 后台协程里做其余初始化（不阻塞主线程）
        appScope.launch {
            // The steps in this block run in order, each after the previous one returns or throws.
            try {
                StatsReporter.init(this@CiyuanxiApp)
            } catch (e: Throwable) {
                android.util.Log.e(TAG, "StatsReporter 初始化失败", e)
            }

            // ③ 处理上次遗留的崩溃日志
            try {
                CrashHandler.flushPendingCrashLogs(this@CiyuanxiApp)
            } catch (e: Throwable) {
                android.util.Log.e(TAG, "flushPendingCrashLogs 失败", e)
            }

            // ④ 启动配额管理器
            try {
                MasterQuotaManager.init(this@CiyuanxiApp)
            } catch (e: Throwable) {
                android.util.Log.e(TAG, "MasterQuotaManager 初始化失败", e)
            }

            // ⑤ 聊天通知准备
            try {
                ChatNotificationManager.init(this@CiyuanxiApp)
            } catch (e: Throwable) {
                android.util.Log.e(TAG, "ChatNotificationManager 初始化失败", e)
            }
        }

        // This logs as soon as the coroutine is launched, so steps ② to ⑤ may still be pending.
        android.util.Log.i(TAG, "CiyuanxiApp 初始化完成")
    }
}
