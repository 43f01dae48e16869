/*
 * Reports whether the app may post notifications, either overall or for one registered channel, by
 * asking the system notification services.
 */
package com.melvodor.nakamap.notification

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationManagerCompat

/**
 * 通知の有効/無効をチェック
 */
fun isEnableNotification(context: Context): Boolean {
    return NotificationManagerCompat.from(context).areNotificationsEnabled()
}

fun isEnableNotificationChannel(
    context: Context,
    channel: NotificationChannelRegister.ChannelType
): Boolean {
    val nm = context.getSystemService(NotificationManager::class.java)
    // チャンネルの取得
    if (nm.areNotificationsEnabled()) {
        val notificationChannel = nm.getNotificationChannel(channel.id)
        // channelが有効
        if (notificationChannel.importance != NotificationManager.IMPORTANCE_NONE) {
            return true
        }
    }
    return false
}
