package ir.calritra.android_driver

import ir.calritra.android_driver.push.PushTokenStore
import ir.calritra.android_driver.host.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PushRegistrationTest {
    @Test
    fun aNewTokenAndTheIdentityAreRegisteredWithTheInstallationsDeviceId() {
        val server = Host.loggedInServer()
        try {
            val app = RuntimeEnvironment.getApplication() as DriverApplication
            Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-1")
            // Takes the latest body posted for one provider, so a firebase post never satisfies
            // the metrix check; it gives null until one arrives.
            fun subscription(provider: String) =
                server.received("/native/push/subscription").lastOrNull { it.getString("provider") == provider }
            // Registration finishes on other threads, so waitUntil idles the main looper and polls
            // for up to ten seconds.
            TestHost.waitUntil { subscription("firebase") != null }
            assertEquals(PushTokenStore(app).deviceId, subscription("firebase")!!.getString("device_id"))
            assertEquals("fcm-token-1", subscription("firebase")!!.getString("token"))

            app.pushCoordinator.setMetrixIdentity("driver-7")
            TestHost.waitUntil { subscription("metrix") != null }
            assertEquals("driver-7", subscription("metrix")!!.getString("token"))
        } finally {
            server.stop()
        }
    }
}
