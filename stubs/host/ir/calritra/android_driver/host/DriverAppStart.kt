// The app's start under Robolectric, its host here (README): Robolectric creates the Application
// from the manifest, MainActivity is launched with a network present, and what the screen shows is
// printed. Run with `mvn test -Dtest=DriverAppStart`.
package ir.calritra.android_driver.host

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import ir.calritra.android_driver.MainActivity
import ir.calritra.android_driver.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class DriverAppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
        val webView = activity.findViewById<WebView>(R.id.webView)
        println("application: ${app.javaClass.name}")
        println("webView visible: ${shown(R.id.webView)}")
        println("loading visible: ${shown(R.id.loadingLayout)}")
        println("offline visible: ${shown(R.id.offlineLayout)}")
        println("offline title: ${activity.findViewById<TextView>(R.id.offlineTitle).text}")
        println("webView asked to load: ${shadowOf(webView).lastLoadedUrl}")
    }
}
