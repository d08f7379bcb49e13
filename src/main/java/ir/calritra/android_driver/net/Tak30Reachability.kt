package ir.calritra.android_driver.net

import java.net.HttpURLConnection
import java.net.URL

/**
 * بررسی سبک دسترس‌پذیری سرور با یک درخواست HEAD؛ هر پاسخ HTTP یعنی سرور در دسترس است.
 */
public class Tak30Reachability(
    private val connectionFactory: (URL) -> HttpURLConnection = {
        it.openConnection() as HttpURLConnection
    },
) {
    public fun isReachable(): Boolean {
        var connection: HttpURLConnection? = null
        return try {
            connection = connectionFactory(HEALTH_URL)
            connection.apply {
                requestMethod = "HEAD"
                instanceFollowRedirects = false
                connectTimeout = TIMEOUT_MS
                readTimeout = TIMEOUT_MS
                useCaches = false
                setRequestProperty("X-Tak30-Native", "android-driver-v1")
                setRequestProperty("Accept", "text/html,application/json")
            }
            // هر پاسخ HTTP یعنی مسیر شبکه/DNS صحیح است و سرور پاسخ داده است.
            connection.responseCode
            true
        } catch (_: Exception) {
            false
        } finally {
            connection?.disconnect()
        }
    }

    private companion object {
        val HEALTH_URL: URL = URL("https://driver.ride-service.example")
        const val TIMEOUT_MS = 5_000
    }
}
