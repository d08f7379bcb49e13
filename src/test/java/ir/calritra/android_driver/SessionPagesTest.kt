/*
 * Drives MainActivity's WebViewClient by hand through page starts and finishes, on the app's
 * origin and elsewhere, and calls the Tak30Credentials bridge directly. The tests expect an origin
 * login to be saved only on reaching home, the session flag in default preferences to follow home
 * and login, and permissions to be asked in turn with the background guidance shown once.
 */
package ir.calritra.android_driver

import android.Manifest
import android.app.AlertDialog
import android.preference.PreferenceManager
import android.webkit.WebView
import ir.calritra.android_driver.security.AndroidKeystoreCredentialVault
import ir.calritra.android_driver.security.SavedCredentials
import ir.calritra.android_driver.web.DriverCredentialBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Session pages, the credential bridge and the permission flow (jobs 5, 6 and 10). */
@RunWith(RobolectricTestRunner::class)
class SessionPagesTest {
    private val origin = TestHost.ORIGIN
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * JUnit makes a new instance per test, so each test launches its own activity; the fields
     * below depend on this one having run first.
     */
    private val activity = TestHost.launch().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val bridge = shadowOf(webView).getJavascriptInterface("Tak30Credentials") as DriverCredentialBridge

    /**
     * No page loads: the client's start and finish hooks are called as a real navigation would
     * call them.
     */
    private fun page(url: String) {
        shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
        shadowOf(webView).webViewClient.onPageFinished(webView, url)
    }

    private fun saved() = AndroidKeystoreCredentialVault(app).load()

    @Test
    fun homeSavesTheStagedLoginAndStartsTheSessionAndLoginEndsItAndFillsTheForm() {
        page("$origin/login")
        bridge.stagePasswordLogin("09120000007", "tak30-pass")
        page("$origin/home")
        assertEquals(SavedCredentials("09120000007", "tak30-pass"), saved())
        // The password must not appear in plain text among the stored values of the credentials
        // preferences file.
        assertFalse(app.getSharedPreferences("tak30_credentials_v1", 0).all.values.any { "tak30-pass" in it.toString() })
        assertTrue(prefs.getBoolean("driver_session_active", false))
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])

        val service = Robolectric.buildService(LocationService::class.java).create()
        try {
            page("$origin/login")
            assertFalse(prefs.getBoolean("driver_session_active", true))
            // Leaving for the login page must clear the flag and stop the running LocationService.
            assertEquals(LocationService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            // The page answers whether its mobile field exists; then the form is filled.
            shadowOf(webView).lastEvaluatedJavascriptCallback.onReceiveValue("true")
            // The fill script embeds the saved mobile as a JavaScript string literal.
            assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("const savedMobile = \"09120000007\";"))
        } finally {
            service.destroy()
        }
    }

    @Test
    fun theBridgeActsOnlyOnTrustedPagesAndStagesOnlyAValidLogin() {
        page("$origin/login")
        // A mobile without the leading 0 and an empty password are both rejected, so home saves
        // nothing.
        bridge.stagePasswordLogin("9120000007", "pass-a")
        bridge.stagePasswordLogin("09120000007", "")
        page("$origin/home")
        assertNull(saved())

        page("$origin/login")
        bridge.stagePasswordLogin("09120000007", "pass-b")
        // Staging and clearing on the foreign page must both be ignored, so the pass-b login
        // staged on the origin is the one saved at home.
        page("https://elsewhere.example/login")
        bridge.stagePasswordLogin("09129999999", "pass-c")
        bridge.clearPendingPasswordLogin()
        page("$origin/home")
        assertEquals(SavedCredentials("09120000007", "pass-b"), saved())

        // Clearing saved credentials is ignored off the origin but honoured on any origin page,
        // not only login.
        page("https://elsewhere.example/")
        bridge.clearSavedCredentials()
        assertEquals("09120000007", saved()?.mobile)
        page("$origin/orders")
        bridge.clearSavedCredentials()
        assertNull(saved())
    }

    @Test
    fun permissionsAreAskedInTurnAndTheBackgroundGuidanceShowsOnce() {
        prefs.edit().putBoolean("driver_session_active", true).commit()
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        TestHost.answerPermissions(activity, granted = true)
        assertEquals(LocationService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        TestHost.answerPermissions(activity, granted = true)
        val guidance = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertTrue(guidance.isShowing)
        page("$origin/home")
        // Reaching home again must not bring the guidance back.
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size)
    }
}
