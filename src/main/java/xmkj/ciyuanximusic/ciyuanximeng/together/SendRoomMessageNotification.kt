/*
 * Shows a room chat message as a system notification that brings the user back to that room when
 * tapped. On Android O and later the channel is created on each call, which the platform allows
 * for a channel that already exists. Every post uses one fixed notification id, so each new
 * message replaces the previous one instead of stacking.
 */
package xmkj.ciyuanximusic.ciyuanximeng.together

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import xmkj.ciyuanximusic.ciyuanximeng.MainActivity

private const val CHANNEL_ID = "room_message_channel"
private const val NOTIFICATION_ID = 2002

/** Posts "<nickname>：<content>" under the room's title; its tap returns to the room (RETURN_TO_ROOM, ROOM_ID). */
internal fun sendRoomMessageNotification(context: Context, roomTitle: String, nickname: String, content: String, roomId: String) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "听歌房消息", NotificationManager.IMPORTANCE_DEFAULT))
    }
    // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity instead of stacking a new one. The
    // extras tell it to reopen the room.
    val intent = Intent(context, MainActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        putExtra("RETURN_TO_ROOM", true)
        putExtra("ROOM_ID", roomId)
    }
    // With request code 0 and FLAG_UPDATE_CURRENT, one PendingIntent is reused, and its extras are
    // replaced by the latest room id. FLAG_IMMUTABLE is required on Android 12 and later.
    val pendingIntent = PendingIntent.getActivity(
        context, 0, intent,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_dialog_email)
        .setContentTitle(roomTitle)
        .setContentText("$nickname：$content")
        .setContentIntent(pendingIntent)
        .setAutoCancel(true)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
    // A SecurityException from notify is swallowed, so the message is simply not shown.
    try {
        NotificationManagerCompat.from(context).notify(NOTIFICATION_ID, builder.build())
    } catch (_: SecurityException) {}
}
