/*
 * Registers two high-importance notification channels, one for new order offers and one for
 * general notices. Each has its own sound resource URI, notification audio attributes and a fixed
 * vibration pattern. Before Android O nothing is created. soundUri combines the package name with
 * the name that NotificationSoundPolicy.rawSoundFor returns for an event type, and the general
 * channel passes null. ensureCreated can be called more than once, but Android keeps the sound and
 * importance of a channel that already exists under the same id.
 */
package ir.calritra.android_driver

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

/** ساخت کانال‌های اعلان راننده (از Android O به بعد). */
object Tak30NotificationChannels {
    fun ensureCreated(context: Context) {
        // Notification channels only exist from API 26 onward.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            channel(
                context = context,
                id = NotificationSoundPolicy.NEW_ORDER_CHANNEL_ID,
                name = "پیشنهاد سفارش تک۳۰",
                description = "اعلان پیشنهاد و سفارش جدید راننده",
                sound = soundUri(context, "driver.order_suggest.created"),
            ),
        )
        manager.createNotificationChannel(
            channel(
                context = context,
                id = NotificationSoundPolicy.GENERAL_CHANNEL_ID,
                name = "اعلان‌های تک۳۰",
                description = "اعلان‌های عمومی راننده تک۳۰",
                sound = soundUri(context, null),
            ),
        )
    }

    fun soundUri(
        context: Context,
        eventType: String?,
    ): Uri =
        Uri.parse(
            "android.resource://${context.packageName}/${NotificationSoundPolicy.rawSoundFor(eventType)}",
        )

    private fun channel(
        context: Context,
        id: String,
        name: String,
        description: String,
        sound: Uri,
    ): NotificationChannel {
        // Notification usage with sonification content marks this sound as a notification alert
        // rather than media playback.
        val attributes =
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        // IMPORTANCE_HIGH lets notifications on this channel make sound and appear as heads-up.
        return NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH).apply {
            this.description = description
            setSound(sound, attributes)
            enableVibration(true)
            // The pattern means a 0 ms delay, 400 ms of vibration, a 200 ms pause and another 400
            // ms of vibration.
            vibrationPattern = longArrayOf(0, 400, 200, 400)
        }
    }
}
