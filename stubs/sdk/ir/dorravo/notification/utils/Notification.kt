// Stand-in for the notification SDK's channel helper, which cannot be had here.
package ir.dorravo.notification.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

const val DEFAULT_CHANNEL_ID = "dorravo_notification_default"

fun createDefaultNotificationChannel(context: Context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
        NotificationChannel(DEFAULT_CHANNEL_ID, "اعلان‌ها", NotificationManager.IMPORTANCE_DEFAULT),
    )
}
