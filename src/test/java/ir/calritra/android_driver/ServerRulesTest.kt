/*
 * Plain JUnit checks, with no Robolectric runner, of the pure mapping and policy rules and of the
 * two HTTP clients against DriverServer on a free local port.
 */
package ir.calritra.android_driver

import ir.calritra.android_driver.host.DriverServer
import ir.calritra.android_driver.net.LaravelSessionClient
import ir.calritra.android_driver.net.NativeRequestResult
import ir.calritra.android_driver.push.PushRegistration
import ir.calritra.android_driver.push.PushRegistrationPlanner
import ir.calritra.android_driver.update.AppUpdateDownloadPolicy
import ir.calritra.android_driver.update.AppUpdatePolicy
import ir.calritra.android_driver.update.AppVersionClient
import ir.calritra.android_driver.update.RemoteAppVersion
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the server-facing jobs. */
class ServerRulesTest {
    @Test
    fun httpAnswersMapToNativeResults() {
        // Mapping under test: 204 is success, 419 and a 302 to a login URL mean the session is
        // gone, other 302s and 404 are permanent, and 429 and 503 are worth retrying.
        assertEquals(NativeRequestResult.Success, NativeRequestResult.fromHttp(204, null))
        assertEquals(NativeRequestResult.Unauthenticated, NativeRequestResult.fromHttp(419, null))
        assertEquals(NativeRequestResult.Unauthenticated, NativeRequestResult.fromHttp(302, "https://h/login?next=/home"))
        assertEquals(NativeRequestResult.PermanentFailure, NativeRequestResult.fromHttp(302, "https://h/home"))
        assertEquals(NativeRequestResult.RetryableFailure, NativeRequestResult.fromHttp(429, null))
        assertEquals(NativeRequestResult.RetryableFailure, NativeRequestResult.fromHttp(503, null))
        assertEquals(NativeRequestResult.PermanentFailure, NativeRequestResult.fromHttp(404, null))
    }

    @Test
    fun aBaseUrlEndingInASlashStillReachesTheNativeRoutes() {
        val server = DriverServer()
        try {
            val cookie = server.login("09120000007", "tak30-pass")
            val client = LaravelSessionClient("http://127.0.0.1:${server.port}/") { cookie }
            assertEquals(NativeRequestResult.Success, client.postLocation(35.7, 51.4, 5f))
            assertEquals("driver-7", client.fetchMetrixIdentity())
        } finally {
            server.stop()
        }
    }

    @Test
    fun appVersionClientGivesNullForBadOrIncompleteAnswers() {
        val server = DriverServer()
        try {
            val client = AppVersionClient("http://127.0.0.1:${server.port}")
            // Unparsable JSON, a missing download_url and a zero version_code must each give null;
            // the body doubles as the failure message.
            for (body in listOf(
                "not json",
                """{"version_code":23,"version_name":"1.8.0"}""",
                """{"version_code":0,"version_name":"1.8.0","download_url":"https://h/a.apk"}""",
            )) {
                server.appVersion = body
                assertNull(body, client.fetch())
            }
            server.appVersion = """{"version_code":23,"version_name":"1.8.0","download_url":"https://h/a.apk"}"""
            // mandatory is absent from this answer and is expected to default to false.
            assertEquals(RemoteAppVersion(23, "1.8.0", "https://h/a.apk", false), client.fetch())
            server.stop()
            // With the server stopped the connection fails, and fetch must give null rather than
            // throw.
            assertNull(client.fetch())
        } finally {
            server.stop()
        }
    }

    @Test
    fun updatesAreOfferedWhenNewerAndOnlyTheirOwnDownloadIsHandled() {
        assertTrue(AppUpdatePolicy.isUpdateAvailable(22, 23))
        assertFalse(AppUpdatePolicy.isUpdateAvailable(22, 22))
        // Only a matching, non-null and non-zero download id is handled: (7,7) yes, while (7,8),
        // (7,null) and (0,0) are not.
        assertTrue(AppUpdateDownloadPolicy.shouldHandle(7, 7))
        assertFalse(AppUpdateDownloadPolicy.shouldHandle(7, 8))
        assertFalse(AppUpdateDownloadPolicy.shouldHandle(7, null))
        assertFalse(AppUpdateDownloadPolicy.shouldHandle(0, 0))
    }

    @Test
    fun pushPlanListsNonBlankTokensFirebaseFirstAndNothingWithoutADeviceId() {
        // A blank device id gives no registrations whatever the tokens; a blank firebase token
        // drops just that entry, and firebase precedes najva.
        assertEquals(emptyList<PushRegistration>(), PushRegistrationPlanner.plan(" ", "f", "n"))
        assertEquals(
            listOf(PushRegistration("firebase", "d", "f"), PushRegistration("najva", "d", "n")),
            PushRegistrationPlanner.plan("d", "f", "n"),
        )
        assertEquals(listOf(PushRegistration("najva", "d", "n")), PushRegistrationPlanner.plan("d", " ", "n"))
    }
}
