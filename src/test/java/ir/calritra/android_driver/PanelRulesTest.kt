/*
 * Plain JUnit tests, without Robolectric, of link resolution, URL trust, page reloading, the
 * autofill script, the pending login and permission steps. Each case feeds inputs straight to an
 * object's function and compares its result.
 */
package ir.calritra.android_driver

import ir.calritra.android_driver.net.ConnectionRecoveryPolicy
import ir.calritra.android_driver.permissions.PermissionAction.REQUEST_BACKGROUND_LOCATION
import ir.calritra.android_driver.permissions.PermissionAction.REQUEST_FOREGROUND_LOCATION
import ir.calritra.android_driver.permissions.PermissionAction.REQUEST_NOTIFICATIONS
import ir.calritra.android_driver.permissions.PermissionAction.SHOW_BACKGROUND_LOCATION_SETTINGS_GUIDANCE
import ir.calritra.android_driver.permissions.PermissionAction.START_LOCATION_SERVICE
import ir.calritra.android_driver.permissions.PermissionFlow
import ir.calritra.android_driver.security.PendingPasswordLogin
import ir.calritra.android_driver.security.SavedCredentials
import ir.calritra.android_driver.web.DriverUrlPolicy
import ir.calritra.android_driver.web.LoginAutofillScript
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the panel screen's jobs. */
class PanelRulesTest {
    private val origin = TestHost.ORIGIN

    @Test
    fun notificationLinksStayOnTheHttpsOrigin() {
        // Blank, protocol-relative, http, non-default-port and unparsable inputs all fall back to
        // the origin. An https URL whose host differs only in case is kept as written.
        val resolved = listOf(null, " ", "/orders/1", "//elsewhere.example/x", "https://DRIVER.ride-service.example/a",
            "http://driver.ride-service.example/a", "https://driver.ride-service.example:8443/a", "https://a b")
            .map { NotificationNavigation.resolve(origin, it) }
        assertEquals(listOf(origin, origin, "$origin/orders/1", origin, "https://DRIVER.ride-service.example/a",
            origin, origin, origin), resolved)
        // With a blank first value, the second one is used.
        assertEquals("$origin/b", NotificationNavigation.resolveFromIntent(origin, " ", "$origin/b"))
    }

    @Test
    fun onlyTheHttpsOriginOnItsDefaultPortIsTrustedAndItsSessionPagesKnown() {
        assertTrue(DriverUrlPolicy.isTrusted("$origin/orders?id=1"))
        // An explicit :443 is refused even though it is the https default, so trust needs the
        // origin exactly as written; "::" fails to parse and is refused too.
        for (url in listOf(null, "", "http://driver.ride-service.example/", "$origin:443/", "https://elsewhere.example/", "::")) {
            assertFalse(url, DriverUrlPolicy.isTrusted(url))
        }
        assertTrue(DriverUrlPolicy.isHomePath("$origin/home?tab=1"))
        assertTrue(DriverUrlPolicy.isLoginPath("$origin/login"))
        // Login matches only the exact path; a deeper path such as /login/otp does not count.
        assertFalse(DriverUrlPolicy.isLoginPath("$origin/login/otp"))
        assertFalse(DriverUrlPolicy.isHomePath("https://elsewhere.example/home"))
    }

    @Test
    fun aPageLoadsWhenNothingIsShownOrTheOfflineScreenIs() {
        // Loads when nothing or about:blank is shown, or when the offline screen is up; a real
        // page without the offline screen is left alone.
        assertTrue(ConnectionRecoveryPolicy.shouldLoad(null, false))
        assertTrue(ConnectionRecoveryPolicy.shouldLoad("about:blank", false))
        assertTrue(ConnectionRecoveryPolicy.shouldLoad(origin, true))
        assertFalse(ConnectionRecoveryPolicy.shouldLoad(origin, false))
    }

    @Test
    fun autofillQuotesTheSavedValuesAndChecksTheOriginItself() {
        assertTrue(LoginAutofillScript.build(null).contains("const savedMobile = null;"))
        val script = LoginAutofillScript.build(SavedCredentials("09120000007", "a\"b</script>"))
        // The quote is backslash-escaped and </script> becomes <\/script>, so the value stays
        // inside its string literal.
        assertTrue(script.contains("const savedPassword = \"a\\\"b<\\/script>\";"))
        // The script carries its own hostname test against the panel host.
        assertTrue(script.contains("window.location.hostname === 'driver.ride-service.example'"))
    }

    @Test
    fun aLoginIsStagedOnlyWithAValidMobileAndAPasswordAndConsumedOnce() {
        val pending = PendingPasswordLogin()
        // A 10-digit mobile and an empty password are both refused, so nothing is staged.
        pending.stage("0912000000", "p")
        pending.stage("09120000007", "")
        assertNull(pending.consumeForSuccessfulHome())
        pending.stage("09120000007", "p")
        assertEquals(SavedCredentials("09120000007", "p"), pending.consumeForSuccessfulHome())
        // Consuming clears the staged login, and clear() drops one that was never consumed.
        assertNull(pending.consumeForSuccessfulHome())
        pending.stage("09120000007", "p")
        pending.clear()
        assertNull(pending.consumeForSuccessfulHome())
    }

    @Test
    fun permissionStepsFollowTheSdk() {
        // The first argument is the SDK level. Without foreground location, only that is
        // requested. Once granted, the service starts; SDK 33 also asks for notifications, SDK 29
        // requests background location directly, and SDK 30 and 33 show settings guidance instead.
        // On 30 with both later flags true, only the service starts.
        assertEquals(listOf(REQUEST_FOREGROUND_LOCATION), PermissionFlow.next(33, false, false, false))
        assertEquals(listOf(START_LOCATION_SERVICE, REQUEST_NOTIFICATIONS, SHOW_BACKGROUND_LOCATION_SETTINGS_GUIDANCE),
            PermissionFlow.next(33, true, false, false))
        assertEquals(listOf(START_LOCATION_SERVICE, REQUEST_BACKGROUND_LOCATION), PermissionFlow.next(29, true, false, false))
        assertEquals(listOf(START_LOCATION_SERVICE, SHOW_BACKGROUND_LOCATION_SETTINGS_GUIDANCE), PermissionFlow.next(30, true, false, false))
        assertEquals(listOf(START_LOCATION_SERVICE), PermissionFlow.next(30, true, true, true))
    }
}
