/*
 * Turns each incoming Firebase message into a notification that opens MainActivity at a resolved
 * URL, and forwards refreshed tokens to the push coordinator. Title and body come from the
 * notification payload, then the data payload, then fixed fallbacks. The event type picks both the
 * channel and the sound.
 */
package ir.calritra.android_driver

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class MyFirebaseMessagingService : FirebaseMessagingService() {
    companion object {
        private const val BASE_URL = "https://driver.ride-service.example"
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val title =
            remoteMessage.notification?.title
                ?: remoteMessage.data["title"]
                ?: "راننده نمونه"
        val body =
            remoteMessage.notification?.body
                ?: remoteMessage.data["body"]
                ?: "اعلان جدیدی دارید."
        // A missing, blank or off-origin deep link resolves to BASE_URL itself.
        val url =
            NotificationNavigation.resolve(
                BASE_URL,
                remoteMessage.data["deep_link"],
            )
        // "type" wins over "event_type"; a missing or unknown type goes to the general channel.
        val eventType =
            remoteMessage.data["type"]
                ?: remoteMessage.data["event_type"]
        // Messages sharing a notification_id map to one id and replace each other; otherwise the
        // message id, then the URL, sets the id.
        val key =
            remoteMessage.data["notification_id"]
                ?: remoteMessage.messageId
                ?: url
        showNotification(title, body, url, key, eventType)
    }

    /**
     * If the application is not a DriverApplication, the new token is dropped.
     */
    override fun onNewToken(token: String) {
        (application as? DriverApplication)?.pushCoordinator?.updateFirebaseToken(token)
    }

    private fun showNotification(
        title: String,
        body: String,
        initialUrl: String,
        uniqueKey: String,
        eventType: String?,
    ) {
        Tak30NotificationChannels.ensureCreated(this)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = NotificationSoundPolicy.channelIdFor(eventType)
        val soundUri = Tak30NotificationChannels.soundUri(this, eventType)
        val notificationId = uniqueKey.hashCode()
        val intent =
            Intent(this, MainActivity::class.java)
                .putExtra("initialUrl", initialUrl)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Using the notification id as request code gives each notification its own PendingIntent,
        // so FLAG_UPDATE_CURRENT does not overwrite another's initialUrl.
        val pendingIntent =
            PendingIntent.getActivity(
                this,
                notificationId,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )

        val notification =
            NotificationCompat
                .Builder(this, channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setSound(soundUri)
                .build()

        manager.notify(notificationId, notification)
    }
}
