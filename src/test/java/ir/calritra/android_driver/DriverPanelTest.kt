/*
 * Drives MainActivity through TestHost launches and Robolectric shadows. The tests call the
 * WebView's client, chrome client, download listener and JavaScript bridge directly, as the system
 * would. Results are read back from view visibility, the shadow WebView's last loaded URL or
 * evaluated script, started activities, toasts, permission requests, and the shadow
 * DownloadManager. Network state comes from Host.network. Server answers come from
 * Host.loggedInServer or from a local socket that PanelRoute points the panel at, so the offline
 * and unavailable screens can be reached without a real network.
 */
package ir.calritra.android_driver

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.TextView
import ir.calritra.android_driver.host.PanelRoute
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import ir.calritra.android_driver.host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The driver panel screen: jobs 2, 3, 4, 7, 8 and 9, as the WebView and the system drive them. */
@RunWith(RobolectricTestRunner::class)
class DriverPanelTest {
    private val origin = TestHost.ORIGIN
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Reads the URL last passed to the WebView; null means the activity never loaded a page.
     */
    private fun loaded(activity: Activity) = shadowOf(activity.findViewById<WebView>(R.id.webView)).lastLoadedUrl
    private fun visible(activity: Activity, id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun title(activity: Activity) = activity.findViewById<TextView>(R.id.offlineTitle).text.toString()
    /**
     * Returns the clients the activity installed on its WebView; the tests invoke their callbacks
     * by hand instead of loading real pages.
     */
    private fun client(activity: Activity): WebViewClient = shadowOf(activity.findViewById<WebView>(R.id.webView)).webViewClient
    private fun chrome(activity: Activity): WebChromeClient = shadowOf(activity.findViewById<WebView>(R.id.webView)).webChromeClient

    @Test
    fun opensTheBaseUrlOrASameOriginTargetAndShowsOfflineWithoutNetwork() {
        // A launch with no extra loads the bare origin, and the loading layout is still shown
        // right after launch.
        val plain = TestHost.launch().get()
        assertEquals(origin, loaded(plain))
        assertTrue(visible(plain, R.id.loadingLayout))
        // A relative initialUrl is joined to the origin. One on another host falls back to the
        // bare origin instead of leaving the panel.
        assertEquals("$origin/orders/5", loaded(TestHost.launch(Intent().putExtra("initialUrl", "/orders/5")).get()))
        assertEquals(origin, loaded(TestHost.launch(Intent().putExtra("initialUrl", "https://elsewhere.example/x")).get()))

        // The manifest hands the panel's https links to MainActivity.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("$origin/orders/6")).addCategory(Intent.CATEGORY_BROWSABLE)
        // single() requires exactly one activity to answer the link, so a second matching handler
        // would fail here.
        val handler = app.packageManager.queryIntentActivities(link, 0).single().activityInfo
        assertEquals(MainActivity::class.java.name, handler.name)
        val controller = TestHost.launch(link)
        assertEquals("$origin/orders/6", loaded(controller.get()))
        // newIntent on the running activity loads the new target into the same WebView.
        controller.newIntent(Intent().putExtra("initialUrl", "$origin/trips"))
        assertEquals("$origin/trips", loaded(controller.get()))

        // Without internet, the offline layout replaces the WebView and no URL is loaded at all.
        val offline = TestHost.launch(internet = false).get()
        assertTrue(visible(offline, R.id.offlineLayout))
        assertFalse(visible(offline, R.id.webView))
        assertEquals(offline.getString(R.string.offline_title), title(offline))
        assertNull(loaded(offline))
    }

    /**
     * A connect error with the refused-connection description, handed to onReceivedError as if the
     * WebView had failed to reach the server.
     */
    private val unreachable = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_CONNECT
        override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
    }

    @Test
    fun retryAndMainFrameErrorsCheckTheServerAndALostNetworkShowsOffline() {
        // Starts offline so the retry button is on screen; the network then comes back, but the
        // socket below never answers.
        val activity = TestHost.launch(internet = false).get()
        val retry = activity.findViewById<Button>(R.id.retryButton)
        Host.network(true)
        // A server that has not answered yet; closing it ends the check unanswered.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { silent ->
            PanelRoute.install(silent.localPort)
            // While the check waits on the silent socket, the title reads as checking, the
            // progress shows, and retry is disabled.
            retry.performClick()
            assertEquals(activity.getString(R.string.checking_connection), title(activity))
            assertTrue(visible(activity, R.id.retryProgress))
            assertFalse(retry.isEnabled)
        }
        // Once the socket closes, the check ends unanswered, retry is enabled again, and the title
        // names the server as unavailable rather than the network as missing.
        TestHost.waitUntil { retry.isEnabled }
        assertEquals(activity.getString(R.string.tak30_unavailable_title), title(activity))

        // A page that loads, then errors: a part's error changes nothing, the page's runs the check.
        Host.loggedInServer().stop()
        val page = TestHost.launch().get()
        val webView = page.findViewById<WebView>(R.id.webView)
        // An error on a sub-resource such as the script file must not show the offline screen. The
        // sleep and the waitUntil pass give any work it started time to run before the assertion.
        client(page).onReceivedError(webView, TestHost.request("$origin/app.js", mainFrame = false), unreachable)
        Thread.sleep(300)
        TestHost.waitUntil { true }
        assertFalse(visible(page, R.id.offlineLayout))
        // The same error on the main frame runs the check, which fails and shows the unavailable
        // title.
        client(page).onReceivedError(webView, TestHost.request(origin), unreachable)
        TestHost.waitUntil { visible(page, R.id.offlineLayout) }
        assertEquals(page.getString(R.string.tak30_unavailable_title), title(page))

        // The system tells every registered callback that the last network is gone.
        val loaded = TestHost.launch().get()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        // The current network is read first, so the same object can be passed to onLost.
        val network = connectivity.activeNetwork!!
        Host.network(false)
        // The callbacks get onLost by hand after the reported state has changed, and the result is
        // the offline title, not the unavailable one.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network) }
        TestHost.waitUntil { visible(loaded, R.id.offlineLayout) }
        assertEquals(loaded.getString(R.string.offline_title), title(loaded))
    }

    @Test
    fun untrustedLinksLeaveTheAppAndOnlyThePanelGetsLocation() {
        val activity = TestHost.launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        // false lets the WebView load a same-origin URL itself; true means the app took the URL
        // over.
        assertFalse(client(activity).shouldOverrideUrlLoading(webView, TestHost.request("$origin/orders")))
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, TestHost.request("https://maps.example/route")))
        // The foreign https link is handed to another app as an ACTION_VIEW intent carrying the
        // same URL.
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://maps.example/route", outside.action to outside.dataString)
        // checkActivities makes starting an intent with no handler fail, so the tel: link cannot
        // open and the app answers with its toast instead.
        shadowOf(app).checkActivities(true)
        assertTrue(client(activity).shouldOverrideUrlLoading(webView, TestHost.request("tel:+989120000000")))
        assertEquals("امکان باز کردن این لینک وجود ندارد", ShadowToast.getTextOfLatestToast())

        val answers = mutableMapOf<String, Boolean>()
        // Collects the allow flag given for each origin that was prompted.
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers[origin] = allow }
        chrome(activity).onGeolocationPermissionsShowPrompt(origin, callback)
        chrome(activity).onGeolocationPermissionsShowPrompt("https://maps.example", callback)
        // Only the panel's own origin is granted location; the maps origin gets an explicit
        // refusal, since its key is present with false.
        assertEquals(mapOf(origin to true, "https://maps.example" to false), answers)
    }

    @Test
    fun backGoesToThePageAndThePageCanCloseTheApp() {
        val activity = TestHost.launch().get()
        val webView = shadowOf(activity.findViewById<WebView>(R.id.webView))
        // Back does not finish the activity; it hands the decision to the page by evaluating its
        // handleAndroidBackButton function.
        activity.onBackPressed()
        assertTrue(webView.lastEvaluatedJavascript.contains("handleAndroidBackButton()"))
        assertFalse(activity.isFinishing)
        val bridge = webView.getJavascriptInterface("AndroidBackButton")
        // exitApp is invoked by reflection on the registered bridge object, as the page's script
        // would call it, and that finishes the activity.
        bridge.javaClass.getMethod("exitApp").invoke(bridge)
        assertTrue(activity.isFinishing)
    }

    /**
     * File-chooser parameters for an image request. capture decides whether the app goes to the
     * camera, and createIntent gives a plain content picker.
     */
    private fun chooserParams(capture: Boolean) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    @Test
    fun uploadsAskForTheCameraThenGiveThePickedOrPhotographedFilesToThePageOnce() {
        TestHost.forgetFileProviderRoots()
        val activity = TestHost.launch().get()
        val webView = activity.findViewById<WebView>(R.id.webView)
        val answers = mutableListOf<List<Uri>?>()
        // A null answer is stored as null, so a cancelled pick shows up in the list instead of
        // being skipped.
        val callback = ValueCallback<Array<Uri>> { answers += it?.toList() }
        fun choose(capture: Boolean) = chrome(activity).onShowFileChooser(webView, callback, chooserParams(capture))
        // Drops activities started during launch, so the next started activity is the one the
        // chooser opens.
        shadowOf(activity).clearNextStartedActivities()

        // Capture without the camera permission returns false and requests CAMERA instead of
        // opening anything.
        assertFalse(choose(capture = true))
        assertEquals(listOf(Manifest.permission.CAMERA), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())

        // Without capture, the picker is wrapped in a chooser. The picked content Uri goes back to
        // the page, and the next pick, cancelled, answers with null.
        assertTrue(choose(capture = false))
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        val picked = Uri.parse("content://media/external/images/7")
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertTrue(choose(capture = false))
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        // Grants the camera permission and registers an app that answers ACTION_IMAGE_CAPTURE, so
        // the capture path has an activity to start.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName("camera.app", "camera.app.Capture"))
        shadowOf(app.packageManager).addIntentFilterForActivity(
            ComponentName("camera.app", "camera.app.Capture"),
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) },
        )
        assertTrue(choose(capture = true))
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // A camera returning RESULT_OK with no data still yields the file the app asked it to
        // write, read from EXTRA_OUTPUT under the app's FileProvider authority.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)

        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("ir.calritra.android_driver.fileprovider", photo.authority)
        // Many cameras answer with an empty intent instead of none.
        assertTrue(choose(capture = true))
        val secondCamera = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(secondCamera, Activity.RESULT_OK, Intent())
        val secondPhoto = secondCamera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Four answers for the four calls that opened an activity; the call that only requested
        // permission sent none, and each callback fired exactly once.
        assertEquals(listOf(listOf(picked), null, listOf(photo), listOf(secondPhoto)), answers)
    }

    @Test
    fun pageDownloadsGoToThePublicDownloadsFolder() {
        // The file name is taken from the Content-Disposition filename, and the request targets
        // the shared Downloads folder, with a toast once it is queued.
        val activity = TestHost.launch().get()
        shadowOf(activity.findViewById<WebView>(R.id.webView)).downloadListener.onDownloadStart(
            "$origin/files/receipt.pdf", "WebView", "attachment; filename=\"receipt.pdf\"", "application/pdf", 10,
        )
        val downloads = shadowOf(app.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals(Uri.parse("$origin/files/receipt.pdf"), request.uri)
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        assertEquals(File(folder, "receipt.pdf").path, request.destination.path)
        assertEquals("دانلود شروع شد...", ShadowToast.getTextOfLatestToast())
    }
}
