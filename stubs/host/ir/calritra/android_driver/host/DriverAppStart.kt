// The app's start under Robolectric, its host here (README): the server stand-in runs on 127.0.0.1
// behind the app's origin with a driver logged in, Robolectric creates the Application from the
// manifest, MainActivity is launched with a network present, and what the screen shows and what
// reached the server are printed. Run with `mvn test -Dtest=DriverAppStart`.
package ir.calritra.android_driver.host

import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import ir.calritra.android_driver.MainActivity
import ir.calritra.android_driver.R
import ir.dorravo.notification.MetrixNotification
import ir.dorravo.notification.internal.NotificationInitProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DriverAppStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val server = Host.loggedInServer()
        val app = RuntimeEnvironment.getApplication()
        // Android creates the manifest's providers as the app starts; Robolectric leaves it to us.
        Robolectric.setupContentProvider(NotificationInitProvider::class.java)
        Host.network(true)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("application: ${app.javaClass.name}")
        println("notification SDK initialised: ${MetrixNotification.isInitialized()}")
        println("webView visible: ${shown(R.id.webView)}")
        println("loading visible: ${shown(R.id.loadingLayout)}")
        println("offline visible: ${shown(R.id.offlineLayout)}")
        println("offline title: ${activity.findViewById<TextView>(R.id.offlineTitle).text}")
        println("webView asked to load: ${shadowOf(webView).lastLoadedUrl}")
        // The update check runs on its own thread; its answer comes back on the main looper.
        val end = System.currentTimeMillis() + 10_000
        while (server.received("/native/app-version").isEmpty() && System.currentTimeMillis() < end) Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
        println("server received: ${server.received.map { it.first }}")
        println("update dialog shown: ${ShadowAlertDialog.getLatestAlertDialog() != null}")
        server.stop()
    }
}
