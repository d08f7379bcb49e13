// Stand-in for the notification SDK's FCM handler, which cannot be had here: a message's data
// becomes a notification on the default channel and reaches the app's listener.
package ir.dorravo.notification.messaging.fcm

import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import ir.dorravo.notification.di.component
import ir.dorravo.notification.push.e0
import ir.dorravo.notification.utils.DEFAULT_CHANNEL_ID
import ir.dorravo.notification.utils.createDefaultNotificationChannel

class FcmHandlerImpl(private val context: Context, private val settings: e0) {
    /** False while notifications are off. */
    fun onMessageReceived(data: Map<String, String>): Boolean {
        if (!settings.notificationsEnabled) return false
        createDefaultNotificationChannel(context)
        val notification = NotificationCompat.Builder(context, DEFAULT_CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(data["title"])
            .setContentText(data["body"])
            .setAutoCancel(true)
            .build()
        val id = (data["google.message_id"] ?: data.toString()).hashCode()
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
        settings.e?.onNotification(data)
        return true
    }
}

object FcmHandlerImpl_Provider {
    fun get(): FcmHandlerImpl = component().fcmHandler
}
