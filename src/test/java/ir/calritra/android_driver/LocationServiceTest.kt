/*
 * Runs LocationService under Robolectric against a logged-in test server. Fused-location results
 * are fed through the callback ShadowLocationServices holds, and the test reads back the latitudes
 * the server received at /native/location. Setup marks the driver session active in default
 * preferences and grants fine location; teardown destroys the service and stops the server. The
 * tests cover which fixes get sent, stopping on a rejected session, and a saved send time taken
 * from before a reboot.
 */
package ir.calritra.android_driver

import android.Manifest
import android.location.Location
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.webkit.CookieManager
import com.google.android.gms.location.LocationResult
import ir.calritra.android_driver.host.DriverServer
import ir.calritra.android_driver.host.ShadowLocationServices
import ir.calritra.android_driver.host.Host
import org.junit.After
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private lateinit var server: DriverServer
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun start() {
        server = Host.loggedInServer()
        prefs.edit().putBoolean("driver_session_active", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * Built with the instance, but create and startCommand run inside each test, after the session
     * flag and permission are set.
     */
    private val controller = Robolectric.buildService(LocationService::class.java)

    @After
    fun stop() {
        controller.destroy()
        server.stop()
    }

    /**
     * Delivers one fix with 5 m accuracy to the callback the service registered; !! fails if the
     * service has not requested updates.
     */
    private fun fix(lat: Double, lng: Double) = ShadowLocationServices.callback!!.onLocationResult(
        LocationResult.create(listOf(Location("fused").apply { latitude = lat; longitude = lng; accuracy = 5f })),
    )

    private fun uploads() = server.received("/native/location").map { it.getDouble("latitude") }

    /** The service takes one upload at a time; a fix that comes during one is dropped. */
    private fun uploaded(count: Int) = uploads().size == count &&
        Thread.getAllStackTraces().values.none { stack -> stack.any { it.className.startsWith("${LocationService::class.java.name}$") } }

    @Test
    fun uploadsFixesThatMovedOrAreDueAndStopsWhenTheSessionIsRejected() {
        controller.create().startCommand(0, 1)
        // Starting the command must put the service in the foreground with a notification.
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        fix(35.7000, 51.4000)
        TestHost.waitUntil { uploaded(1) }
        // About 10 m away within five minutes: not sent. After the heartbeat: sent.
        fix(35.7001, 51.4000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        fix(35.7002, 51.4000)
        TestHost.waitUntil { uploaded(2) }
        assertEquals(listOf(35.7000, 35.7002), uploads())

        // An expired session cookie makes the next upload be refused. The service then clears the
        // session flag, drops its location callback, and stops itself.
        CookieManager.getInstance().setCookie(TestHost.ORIGIN, "tak30_session=expired")
        fix(36.0, 52.0)
        TestHost.waitUntil { shadowOf(controller.get()).isStoppedBySelf }
        assertFalse(prefs.getBoolean("driver_session_active", true))
        assertTrue(ShadowLocationServices.callback == null)
    }

    @Test
    fun afterARebootTheHeartbeatIsDueAtOnce() {
        // The last upload was before a reboot, so the boot clock now reads less than it did then.
        prefs.edit().putFloat("last_lat", 35.7f).putFloat("last_lon", 51.4f)
            .putLong("last_location_sent_elapsed", SystemClock.elapsedRealtime() + 3_600_000).commit()
        // The saved time is one hour ahead of the boot clock, and the fix matches the saved
        // position, so only the heartbeat rule can send it.
        controller.create().startCommand(0, 1)
        fix(35.7, 51.4)
        TestHost.waitUntil { uploaded(1) }
    }
}
