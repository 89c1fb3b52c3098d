/*
 * Polls the chat API on a background coroutine and posts one system notification for messages from
 * other users while the process is not in the foreground. The init method loads the settings,
 * registers the channel and starts the loop. The loop waits for a login, then seeds its two
 * cursors from a single fetched message. Each later round asks for messages after lastReadId and
 * either notifies or advances silently. It then moves lastReadId past every fetched message, so
 * the next request starts after them.
 */
package xmkj.ciyuanximusic.ciyuanximeng.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity

/**
 * 聊天新消息通知管理器
 * - 轮询检测聊天新消息
 * - 应用在后台时收到新消息显示系统通知，前台时仅更新已读指针
 */
object ChatNotificationManager {
    private const val TAG = "ChatNotificationMgr"
    private const val CHANNEL_ID = "chat_new_message_channel"
    private const val NOTIFICATION_ID = 2001
    /**
     * Sleep between rounds, also used while notifications are off or no user is signed in, so a
     * settings change takes effect within about 10 seconds.
     */
    private const val POLL_INTERVAL_MS = 10000L

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Set only after the channel and poll loop have been started, so later init calls return
     * early.
     */
    private var initialized = false

    /** 已读最大消息 ID */
    @Volatile private var lastReadId = 0L

    /** 上次通知到的最大消息 ID */
    @Volatile private var lastNotifiedId = 0L

    /**
     * Every step uses applicationContext, so the long-lived loop does not hold an Activity.
     */
    fun init(context: Context) {
        if (initialized) return

        ChatNotificationSettings.init(context.applicationContext)
        createNotificationChannel(context.applicationContext)
        startPolling(context.applicationContext)
        initialized = true
    }

    /**
     * With both cursors at 0, the next round requests sinceId = 0, so messages already seen can be
     * counted as new and notified again.
     */
    fun resetLastRead() {
        lastReadId = 0L
        lastNotifiedId = 0L
    }

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val channel = NotificationChannel(
                CHANNEL_ID,
                "聊天新消息",
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = "聊天频道收到新消息时提醒"
                setShowBadge(true)
            }
            manager.createNotificationChannel(channel)
        }
    }

    /**
     * 后台定时轮询新消息
     */
    private fun startPolling(context: Context) {
        scope.launch {
            // 等待登录完成后再启动轮询
            var waitTime = 0
            // Checks once per second. After 31 failed checks (about 31 s), the coroutine returns
            // and polling does not start.
            while (!UserSession.isLoggedIn || UserSession.ciyuanxiId.isEmpty()) {
                delay(1000)
                waitTime++
                if (waitTime > 30) return@launch
            }

            // 初始化：获取最新消息 ID 作为已读起始点
            try {
                // Fetches one message from sinceId 0 and uses its id for both cursors. If the call
                // fails or returns nothing, both stay 0.
                val initMessages = ChatApi.getMessages(
                    UserSession.ciyuanxiId, sinceId = 0, limit = 1
                ).getOrNull()?.second
                if (initMessages != null) {
                    val maxId = initMessages.maxOfOrNull { it.id } ?: 0L
                    lastReadId = maxId
                    lastNotifiedId = maxId
                }
            } catch (_: Exception) {}

            // 轮询循环
            while (true) {
                try {
                    // Reads SharedPreferences each round rather than the Compose state, so a
                    // change made through setEnabled is seen on the next round.
                    if (!ChatNotificationSettings.isEnabled(context)) {
                        delay(POLL_INTERVAL_MS)
                        continue
                    }
                    if (!UserSession.isLoggedIn) {
                        delay(POLL_INTERVAL_MS)
                        continue
                    }
                    val cyid = UserSession.ciyuanxiId
                    if (cyid.isEmpty()) {
                        delay(POLL_INTERVAL_MS)
                        continue
                    }

                    // Cursor captured before the request; for example, since = 50 asks for
                    // messages after id 50.
                    val since = lastReadId
                    val result = ChatApi.getMessages(
                        cyid, sinceId = since, limit = 20
                    )
                    val messages = result.getOrNull()?.second ?: emptyList()
                    if (messages.isNotEmpty()) {
                        // 过滤出比已读 ID 更新的消息（且不是自己发的）
                        val newMessages = messages.filter {
                            // Since is read once before the request, so the filter matches the
                            // cursor that was sent. Own messages are skipped here but still move
                            // the pointer below, so they are not fetched again.
                            it.id > since && it.ciyuanxiId != cyid
                        }
                        if (newMessages.isNotEmpty()) {
                            // Example: new ids 51 and 53 from others give newMaxId 53.
                            val newMaxId = newMessages.maxOf { it.id }
                            // Foreground means the process lifecycle is at least STARTED. Both
                            // branches set both cursors to newMaxId; only the notification
                            // differs.
                            if (isAppForeground()) {
                                // 前台：仅静默更新已读指针
                                lastReadId = newMaxId
                                lastNotifiedId = newMaxId
                            } else {
                                showNotification(context, newMessages)
                                lastNotifiedId = newMaxId
                                lastReadId = newMaxId
                            }
                        }
                        // Example: newMaxId 53 with an own message 54 in the batch gives
                        // lastReadId 54.
                        lastReadId = maxOf(lastReadId, messages.maxOf { it.id })
                    }
                } catch (_: Exception) {}
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * 检测应用是否处于前台
     */
    private fun isAppForeground(): Boolean {
        // Any failure reading the process lifecycle counts as background, so a notification is
        // shown.
        return try {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * 显示新消息通知
     */
    private fun showNotification(context: Context, messages: List<ChatApi.Message>) {
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("OPEN_CHAT", true)
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its extras
        // each time.
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val title = "次元惜 · 新消息"
        // One message shows its sender and text. Several show a count, for example 3 messages give
        // 收到 3 条新消息.
        val content = if (messages.size == 1) {
            val m = messages.first()
            "${m.username.ifBlank { "有人" }}：${formatNotifyContent(m)}"
        } else {
            "收到 ${messages.size} 条新消息"
        }

        val bigText = NotificationCompat.InboxStyle().setBigContentTitle(title)
        // The expanded view lists at most the first five messages, in the order the API returned
        // them.
        for (m in messages.take(5)) {
            bigText.addLine("${m.username.ifBlank { "有人" }}：${formatNotifyContent(m)}")
        }

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setStyle(bigText)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)

        try {
            // The fixed NOTIFICATION_ID makes each post replace the previous notification instead
            // of stacking. A failure to post is ignored.
            NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
        } catch (_: Exception) {}
    }

    private fun formatNotifyContent(m: ChatApi.Message): String {
        return when {
            m.msgType == "song_card" -> "[歌曲卡片]"
            // System messages show their content as-is, even when blank. Other non-song types fall
            // back to a placeholder when blank.
            m.msgType == "system" -> m.content
            else -> m.content.ifBlank { "[新消息]" }
        }
    }

    fun release() {
        // Cancels the polling coroutine together with any other work in the scope.
        scope.cancel()
    }
}
