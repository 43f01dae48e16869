package com.melvodor.nakamap.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvodor.libnakamap.value.PushNotificationValue
import com.melvodor.nakamap.notification.StatusBar
import com.melvodor.nakamap.notification.live.LiveInfoNotificationHandler

/**
 * Receives the push messages: live ones go to the live screens, every other one to the status bar
 * notifications. A new token is registered with the server.
 */
class FCMMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val value = PushNotificationValue(data["uid"], data["type"], data["message"], data["group_uid"],
                data["badge"]?.toIntOrNull() ?: 0, data["chat_owner"], data["sound"], data["image"],
                data["group_chat_id"], data["chat_message"], data["group_name"], data["url"])
        if (LiveInfoNotificationHandler.isLiveNotification(value)) {
            LiveInfoNotificationHandler.onRequestNotification(this, value)
            return
        }
        StatusBar(this).onRequestNotification(value)
    }

    override fun onNewToken(token: String) {
        FCMHelper.updateRegistrationId(applicationContext, token)
    }
}
