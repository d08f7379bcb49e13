// Stand-in for the network between the app and its server, for tests and the start: installed once
// per JVM, it sends https://driver.ride-service.example/... to the server stand-in on 127.0.0.1.
// Other https hosts cannot be reached here.
package ir.calritra.android_driver.host

import java.io.IOException
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

object PanelRoute {
    private const val PORT = "tak30.panel.port"

    @Synchronized
    fun install(port: Int) {
        if (System.getProperty(PORT) == null) {
            // URL asks the factory under a JVM-wide lock, so it must load no class then: the
            // sandbox's class loader may be waiting for that lock in another thread.
            val https = Handler()
            URL.setURLStreamHandlerFactory { protocol -> if ("https".equals(protocol)) https else null }
        }
        System.setProperty(PORT, port.toString())
    }

    private class Handler : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection {
            if (url.host != "driver.ride-service.example" || url.port != -1) throw IOException("No route to $url here")
            return URL("http", "127.0.0.1", System.getProperty(PORT).toInt(), url.file).openConnection()
        }
    }
}
