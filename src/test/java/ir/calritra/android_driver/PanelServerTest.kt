/*
 * Runs MainActivity against the logged-in test server to check flows that depend on its answers.
 * The identity test finishes a /home load by hand and waits for analytics and a push subscription.
 * The update tests set the server's app-version JSON, accept the dialog, fake completion through
 * DownloadManager's broadcast, and check which activity starts. The last toggles the network and
 * the server to move retry from unavailable to a loaded panel. Each test instance starts a server,
 * and @After stops whichever one is current.
 */
package ir.calritra.android_driver

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.TextView
import ir.calritra.android_driver.host.DriverServer
import ir.dorravo.analytics.MetrixAnalytics
import java.io.File
import org.json.JSONObject
import ir.calritra.android_driver.host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** MainActivity's jobs that talk to the panel's server: identity, update check, reachability. */
@RunWith(RobolectricTestRunner::class)
class PanelServerTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: DriverServer = Host.loggedInServer()

    @After
    fun stop() = server.stop()

    @Test
    fun homePageHandsTheDriverIdentityToAnalyticsOnceAndToPush() {
        // The event list is static, so it is cleared first and the exact-list check counts only
        // this launch.
        MetrixAnalytics.events.clear()
        val activity = TestHost.launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // Finishing a /home load is what sends the identity; driver-7 is the user id the logged-in
        // server gives.
        shadowOf(webView).webViewClient.onPageFinished(webView, "${TestHost.ORIGIN}/home")
        TestHost.waitUntil { MetrixAnalytics.User.customUserId == "driver-7" }
        // Exactly one identity event, so a repeated send would lengthen the list.
        assertEquals(listOf("tak30_driver_identity_ready"), MetrixAnalytics.events.map { it.first })
        TestHost.waitUntil {
            server.received("/native/push/subscription").any { it.getString("provider") == "metrix" }
        }
    }

    /** Resumes MainActivity with a newer version on the server and takes "update" in its dialog. */
    private fun acceptUpdate(mandatory: Boolean): Pair<ActivityController<MainActivity>, Long> {
        TestHost.forgetFileProviderRoots()
        // Version 23 with a download URL; mandatory decides whether the dialog shows its later
        // button.
        server.appVersion = JSONObject().put("version_code", 23).put("version_name", "1.8.0")
            .put("download_url", "${TestHost.ORIGIN}/downloads/tak30-driver-1.8.0.apk")
            .put("mandatory", mandatory).toString()
        // Two earlier downloads of the page, so ids start at 1 as the system's do.
        val downloads = app.getSystemService(DownloadManager::class.java)
        repeat(2) { downloads.enqueue(DownloadManager.Request(Uri.parse("${TestHost.ORIGIN}/files/$it.pdf"))) }
        val controller = TestHost.launch()
        TestHost.waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val later = dialog.getButton(AlertDialog.BUTTON_NEGATIVE).visibility == View.VISIBLE
        assertEquals(!mandatory, later)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The update is the third request, index 2, which is also the id this helper returns.
        TestHost.waitUntil { shadowOf(downloads).requestCount == 3 }
        val request = shadowOf(downloads).getRequest(2)
        val apk = File(request.let { shadowOf(it).destination.path!! })
        assertEquals(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apk.parentFile)
        // A file is written, and both the update and request 1 are marked successful, so a
        // completion for either id finds a finished download.
        apk.writeText("apk")
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(downloads.let { shadowOf(it).getRequest(1) }).status = DownloadManager.STATUS_SUCCESSFUL
        shadowOf(controller.get()).clearNextStartedActivities()
        return controller to 2L
    }

    private fun complete(id: Long) {
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        // waitUntil with a condition that holds at once lets the receiver's work run before the
        // caller reads started activities.
        TestHost.waitUntil { true }
    }

    @Test
    fun mandatoryUpdateDownloadsAndItsCompletionStartsTheInstaller() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val (controller, id) = acceptUpdate(mandatory = true)
        val activity = shadowOf(controller.get())
        // The completion of the earlier download, id 1, must not start anything, even though it
        // also reports success.
        complete(id - 1)
        assertNull(activity.nextStartedActivity)
        complete(id)
        val installer = activity.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The installer gets a content Uri under the app's FileProvider authority, not a file
        // path.
        assertEquals("content", installer.data!!.scheme)
        assertEquals("ir.calritra.android_driver.fileprovider", installer.data!!.authority)
    }

    @Test
    fun withoutInstallPermissionTheSettingsOpenAndTheNextResumeInstalls() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val (controller, id) = acceptUpdate(mandatory = false)
        // Without install permission, completion opens the unknown-sources setting; after the
        // permission is granted, the next resume starts the installer.
        complete(id)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(controller.get()).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertEquals(Intent.ACTION_VIEW, shadowOf(controller.get()).nextStartedActivity.action)
    }

    @Test
    fun retryShowsUnavailableWhileTheServerIsDownAndLoadsThePanelOnceItAnswers() {
        val activity = TestHost.launch(internet = false).get()
        val retry = activity.findViewById<Button>(R.id.retryButton)
        val title = activity.findViewById<TextView>(R.id.offlineTitle)
        assertEquals(activity.getString(R.string.offline_title), title.text)

        Host.network(true)
        // The network is back but nothing answers, so retry ends on the unavailable title, not the
        // offline one.
        server.stop()
        retry.performClick()
        TestHost.waitUntil { retry.isEnabled }
        assertEquals(activity.getString(R.string.tak30_unavailable_title), title.text)

        // With a server running again, retry hides the offline layout and loads the bare origin in
        // a visible WebView.
        server = Host.loggedInServer()
        retry.performClick()
        TestHost.waitUntil { activity.findViewById<View>(R.id.offlineLayout).visibility == View.GONE }
        assertEquals(TestHost.ORIGIN, shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(activity.findViewById<View>(R.id.webView).visibility == View.VISIBLE)
    }
}
