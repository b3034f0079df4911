package be.milenix.webview

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Turns incoming push messages into tray notifications. */
class MileNixMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val payload = NotificationPayload.from(
            remoteMessage.notification?.title,
            remoteMessage.notification?.body,
            remoteMessage.data,
            remoteMessage.messageId,
        ) ?: return
        MileNixNotifications.post(this, payload)
    }

}
