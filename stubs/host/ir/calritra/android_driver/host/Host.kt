// The host's parts that Robolectric leaves to the tests and the start: the device's network, and the
// WebView logged in to the server stand-in behind the app's origin.
package ir.calritra.android_driver.host

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.webkit.CookieManager
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

object Host {
    fun network(internet: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The server stand-in, reached through the app's origin, with the WebView logged in. */
    fun loggedInServer(): DriverServer = DriverServer().also {
        PanelRoute.install(it.port)
        CookieManager.getInstance().setCookie("https://driver.ride-service.example", it.login("09120000007", "tak30-pass"))
    }
}
