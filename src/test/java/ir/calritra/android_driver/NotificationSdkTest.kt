/*
 * Exercises MetrixNotification's static calls after its init provider has been created by hand.
 * One test checks the initialised flag and the looper the completion listener runs on. Another
 * turns each switch off and on, reading it back, then counts in-app message loads. The last
 * creates the default channel and sends messages both as a map and as a RemoteMessage, checking
 * what the listener hears and which notifications are posted, before and after notifications are
 * disabled.
 */
package ir.calritra.android_driver

import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import ir.dorravo.notification.MetrixNotification
import ir.dorravo.notification.inapp.InAppMessageHandler_Provider
import ir.dorravo.notification.internal.NotificationInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The notification SDK's public calls after the app's start (job 18). */
@RunWith(RobolectricTestRunner::class)
class NotificationSdkTest {
    /** Android creates the manifest's providers as the app starts; under Robolectric the test does. */
    @Before
    fun start() {
        Robolectric.setupContentProvider(NotificationInitProvider::class.java)
    }

    @Test
    fun initialisationStateAndItsListener() {
        assertTrue(MetrixNotification.isInitialized())
        var ranOn: Looper? = null
        MetrixNotification.setInitializationCompleteListener { ranOn = Looper.myLooper() }
        // Idling the main looper lets a listener posted there run; the recorded looper shows where
        // it ran.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Looper.getMainLooper(), ranOn)
    }

    @Test
    fun settingsFollowTheirSwitches() {
        MetrixNotification.disableNotifications()
        MetrixNotification.disableCustomSound()
        MetrixNotification.pauseInAppMessages(true)
        assertFalse(MetrixNotification.isNotificationEnable())
        assertFalse(MetrixNotification.isCustomSoundEnable())
        assertTrue(MetrixNotification.isInAppMessagingPaused())
        MetrixNotification.enableNotifications()
        MetrixNotification.enableCustomSound()
        MetrixNotification.pauseInAppMessages(false)
        assertTrue(MetrixNotification.isNotificationEnable())
        assertTrue(MetrixNotification.isCustomSoundEnable())
        assertFalse(MetrixNotification.isInAppMessagingPaused())

        // The count is read first so the check holds whatever earlier calls did: one
        // loadInAppMessages adds exactly one.
        val loads = InAppMessageHandler_Provider.get().loadCount
        MetrixNotification.loadInAppMessages()
        assertEquals(loads + 1, InAppMessageHandler_Provider.get().loadCount)
    }

    @Test
    fun messagesReachTheListenerAsNotificationsOnTheDefaultChannelWhileEnabled() {
        val notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        MetrixNotification.createNotificationDefaultChannel()
        // Exactly one channel besides the app's two must exist after the call.
        assertNotNull(notifications.notificationChannels.singleOrNull { it.id !in setOf("tak30_driver_new_order_v2", "tak30_driver_general_v1") })

        val heard = mutableListOf<Map<String, String>>()
        MetrixNotification.setNotificationListener { heard += it }
        // Both forms return true while notifications are enabled, and the RemoteMessage's data,
        // google.message_id included, reaches the listener as a map.
        assertTrue(MetrixNotification.onMessageReceived(mutableMapOf("title" to "پیام", "body" to "متن")))
        val message = RemoteMessage(Bundle().apply { putString("google.message_id", "m-2"); putString("title", "دوم") })
        assertTrue(MetrixNotification.onMessageReceived(message))
        assertEquals(listOf("پیام", "دوم"), heard.map { it["title"] })
        assertEquals("m-2", heard.last()["google.message_id"])
        // Each accepted message posts one notification.
        assertEquals(2, shadowOf(notifications).allNotifications.size)

        MetrixNotification.disableNotifications()
        // Once notifications are disabled, a message is refused, with false, no listener call and
        // no new entry in heard.
        assertFalse(MetrixNotification.onMessageReceived(mutableMapOf("title" to "سوم")))
        assertEquals(2, heard.size)
    }
}
