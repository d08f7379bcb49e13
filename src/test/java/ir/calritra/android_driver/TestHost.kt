package ir.calritra.android_driver

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.webkit.CookieManager
import androidx.core.content.FileProvider
import ir.calritra.android_driver.host.DriverServer
import ir.calritra.android_driver.host.PanelRoute
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Plays the host's parts that the tests share: the network, the logged-in server, waiting. */
object TestHost {
    const val ORIGIN = "https://driver.ride-service.example"

    fun network(internet: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (internet) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** The server stand-in, reached through the app's origin, with the WebView logged in. */
    fun loggedInServer(): DriverServer = DriverServer().also {
        PanelRoute.install(it.port)
        CookieManager.getInstance().setCookie(ORIGIN, it.login("09120000007", "tak30-pass"))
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
