package ir.calritra.android_driver

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import ir.calritra.android_driver.host.AndroidKeyStoreStandIn
import ir.calritra.android_driver.host.Host
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Plays the host's parts that the tests share: launching, page requests, permission answers, waiting. */
object TestHost {
    const val ORIGIN = "https://driver.ride-service.example"

    /** MainActivity launched by the system, with or without a network. */
    fun launch(intent: Intent = Intent(), internet: Boolean = true): ActivityController<MainActivity> {
        Host.network(internet)
        AndroidKeyStoreStandIn.install()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** A WebView request for the page (main frame) or one of its parts. */
    fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Answers the activity's last permission request as the system's dialog does. */
    fun answerPermissions(activity: Activity, granted: Boolean) {
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions
        if (granted) shadowOf(activity.application).grantPermissions(*asked)
        val dialog = generateSequence { shadowOf(activity).nextStartedActivityForResult }
            .last { it.intent.action == PackageManager.ACTION_REQUEST_PERMISSIONS }
        val results = IntArray(asked.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
        shadowOf(activity).receiveResult(
            dialog.intent,
            Activity.RESULT_OK,
            Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results),
        )
    }

    /** FileProvider keeps its roots for the process, while each test has new folders. */
    fun forgetFileProviderRoots() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** Runs the main looper until the app's background work makes the condition true. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }
}
