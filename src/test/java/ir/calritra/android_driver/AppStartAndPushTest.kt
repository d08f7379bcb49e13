/*
 * Checks, under Robolectric, what the application sets up when its process starts and how incoming
 * push data turns into notifications. The first test reads the Firebase options and both
 * notification channels left by the app's start. It then stores both push tokens, runs onCreate
 * again, launches the panel, and waits for the server to record an app-version check and a push
 * subscription. The second test feeds RemoteMessage bundles straight into
 * MyFirebaseMessagingService and reads back what the shadow NotificationManager holds. The third
 * asks NotificationSoundPolicy directly which channel and raw sound each message type gets.
 */
package ir.calritra.android_driver

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import ir.calritra.android_driver.push.PushTokenStore
import ir.calritra.android_driver.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** App start (job 1) and push messages (job 12). */
@RunWith(RobolectricTestRunner::class)
class AppStartAndPushTest {
    /**
     * Robolectric has already run the manifest's DriverApplication start before each test, so the
     * Firebase app and channels checked below exist without setup here.
     */
    private val app = RuntimeEnvironment.getApplication() as DriverApplication
    private val notifications = app.getSystemService(NotificationManager::class.java)

    /**
     * Builds the android.resource Uri a channel's sound must equal, from the package name and the
     * raw resource id.
     */
    private fun sound(raw: Int) = Uri.parse("android.resource://ir.calritra.android_driver/$raw")

    @Test
    fun startInitialisesFirebaseAndChannelsClearsNajvaAndResumeSyncsAndChecksForUpdates() {
        assertEquals(app.getString(R.string.project_id), FirebaseApp.getInstance().options.projectId)
        assertEquals(sound(R.raw.tak30_new_order), notifications.getNotificationChannel("tak30_driver_new_order_v2").sound)
        assertEquals(sound(R.raw.tak30_signature), notifications.getNotificationChannel("tak30_driver_general_v1").sound)
        for (channel in listOf("tak30_driver_new_order_v2", "tak30_driver_general_v1").map(notifications::getNotificationChannel)) {
            // Each channel must both vibrate and have a non-empty pattern; vibration enabled with
            // an empty pattern fails.
            assertTrue(channel.shouldVibrate() && channel.vibrationPattern.isNotEmpty())
        }

        // The server is stopped in finally, so a failing assertion does not leave it running into
        // later tests.
        val server = Host.loggedInServer()
        try {
            PushTokenStore(app).apply {
                firebaseToken = "fcm-token-1"
                najvaToken = "najva-token-1"
            }
            app.onCreate() // the next process start
            // After the repeated start, the najva token must be gone, and every subscription the
            // server then receives must name only the firebase provider.
            assertNull(PushTokenStore(app).najvaToken)
            TestHost.launch()
            // Both requests are sent some time after launch, so each is polled for rather than
            // checked at once.
            TestHost.waitUntil { server.received("/native/app-version").isNotEmpty() }
            TestHost.waitUntil { server.received("/native/push/subscription").isNotEmpty() }
            assertEquals(listOf("firebase"), server.received("/native/push/subscription").map { it.getString("provider") }.distinct())
        } finally {
            server.stop()
        }
    }

    /**
     * Puts each pair into a Bundle as a string and hands it to a freshly created service; with no
     * pairs, the message carries no data at all.
     */
    private fun receive(vararg data: Pair<String, String>) {
        val bundle = Bundle().apply { data.forEach { (key, value) -> putString(key, value) } }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
    }

    /**
     * Pairs the title with the body text, so both can be compared against what the message
     * carried.
     */
    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE) to extras.getString(Notification.EXTRA_TEXT)

    @Test
    fun messagesBecomeNotificationsOnTheirChannelThatOpenTheirPage() {
        receive("type" to "driver.new_order", "title" to "سفارش جدید", "body" to "مبدأ: میدان آزادی", "deep_link" to "/orders/9")
        // single() also proves that one message makes exactly one notification.
        val order = shadowOf(notifications).allNotifications.single()
        val open = shadowOf(order.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        // The relative deep_link is resolved against the test origin before it reaches
        // MainActivity as its initialUrl extra.
        assertEquals("${TestHost.ORIGIN}/orders/9", open.getStringExtra("initialUrl"))

        // A message with no data, then two with the same notification_id. The empty one falls back
        // to the general channel with default title and body, and the second trip-3 message
        // replaces the first.
        receive()
        receive("notification_id" to "trip-3", "body" to "first")
        receive("notification_id" to "trip-3", "body" to "second")
        val shown = shadowOf(notifications).allNotifications.map { Triple(it.channelId, it.title().first, it.title().second) }
        assertEquals(
            setOf(
                Triple("tak30_driver_new_order_v2", "سفارش جدید", "مبدأ: میدان آزادی"),
                Triple("tak30_driver_general_v1", "راننده نمونه", "اعلان جدیدی دارید."),
                Triple("tak30_driver_general_v1", "راننده نمونه", "second"),
            ),
            shown.toSet(),
        )
        // The set would hide duplicates, so a count of three confirms that the two trip-3 messages
        // left a single notification.
        assertEquals(3, shown.size)
    }

    @Test
    fun newOrdersGetTheirOwnChannelAndSound() {
        // The order-suggestion and new-order types get the new-order channel and sound. A null
        // type and a trip cancellation get the general channel and the signature sound.
        assertEquals("tak30_driver_new_order_v2", NotificationSoundPolicy.channelIdFor("driver.order_suggest.created"))
        assertEquals("tak30_driver_general_v1", NotificationSoundPolicy.channelIdFor(null))
        assertEquals("tak30_driver_general_v1", NotificationSoundPolicy.channelIdFor("driver.trip.cancelled"))
        assertEquals(R.raw.tak30_new_order, NotificationSoundPolicy.rawSoundFor("driver.new_order"))
        assertEquals(R.raw.tak30_signature, NotificationSoundPolicy.rawSoundFor(null))
    }
}
