/*
 * Sends native calls to the server using the WebView's session cookie. postLocation and
 * registerPush build JSON bodies and hand them to postAuthenticated, which sends a POST and maps
 * the status and Location header through NativeRequestResult.fromHttp. fetchMetrixIdentity makes
 * its own GET request and returns a validated id or null. If the cookie is missing or blank, no
 * connection is opened. Every call blocks the calling thread on network I/O for up to the
 * ten-second connect and read timeouts.
 */
package ir.calritra.android_driver.net

import android.webkit.CookieManager
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * ارسال درخواست‌های native به سرور Laravel با Cookie نشست WebView. بدون Cookie درخواست
 * authenticated ارسال نمی‌شود.
 */
public class LaravelSessionClient(
    private val baseUrl: String = "https://driver.ride-service.example",
    private val cookieProvider: () -> String? = { CookieManager.getInstance().getCookie(baseUrl) },
) {
    public fun postLocation(
        latitude: Double,
        longitude: Double,
        accuracy: Float?,
    ): NativeRequestResult {
        val payload =
            JSONObject().put("latitude", latitude).put("longitude", longitude)
        // Accuracy is optional, and null, NaN or infinite values are left out of the body instead
        // of being sent.
        if (accuracy != null && accuracy.isFinite()) payload.put("accuracy", accuracy)
        return postAuthenticated("/native/location", payload)
    }

    public fun registerPush(
        provider: String,
        deviceId: String,
        token: String,
    ): NativeRequestResult {
        // This check runs before the cookie check, so bad input returns PermanentFailure even when
        // no session exists, and no request is made.
        if (provider !in setOf("firebase", "", "metrix") || deviceId.isBlank() || token.isBlank()) {
            return NativeRequestResult.PermanentFailure
        }
        val payload =
            JSONObject()
                .put("provider", provider)
                .put("device_id", deviceId)
                .put("token", token)
        return postAuthenticated("/native/push/subscription", payload)
    }

    /**
     * شناسهٔ Metrix راننده از سرور گرفته می‌شود و فقط قالب driver-<عدد> پذیرفته می‌شود.
     * هر خطای شبکه یا پاسخ غیر 200 به null تبدیل می‌شود.
     */
    public fun fetchMetrixIdentity(): String? {
        // A missing or blank cookie returns null without opening a connection.
        val cookie = cookieProvider()?.takeIf { it.isNotBlank() } ?: return null
        return try {
            val connection =
                (URL("${baseUrl.trimEnd('/')}/native/metrix/identity").openConnection() as HttpURLConnection)
                    .apply {
                        requestMethod = "GET"
                        // Redirects are not followed, so any 3xx response counts as non-200 and
                        // gives null.
                        instanceFollowRedirects = false
                        connectTimeout = 10_000
                        readTimeout = 10_000
                        setRequestProperty("Cookie", cookie)
                        setRequestProperty("X-Tak30-Native", "android-driver-v1")
                        setRequestProperty("Accept", "application/json")
                    }
            try {
                if (connection.responseCode != 200) return null
                val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Only a positive number without leading zeros passes: "driver-42" is accepted,
                // while "driver-042", "driver-0" or a missing key give null.
                JSONObject(response).optString("custom_user_id")
                    .takeIf { it.matches(Regex("^driver-[1-9][0-9]*$")) }
            } finally {
                // The finally block also runs on the early return for a non-200 status, so the
                // connection is always released.
                connection.disconnect()
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun postAuthenticated(
        path: String,
        payload: JSONObject,
    ): NativeRequestResult {
        // A missing or blank cookie returns Unauthenticated before any connection is opened.
        val cookie =
            cookieProvider()?.takeIf { it.isNotBlank() }
                ?: return NativeRequestResult.Unauthenticated
        return try {
            val endpoint = URL("${baseUrl.trimEnd('/')}$path")
            val connection = (endpoint.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                // The redirect is not followed, so a 3xx status and its Location header reach
                // fromHttp, which can read a login redirect as Unauthenticated.
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 10_000
                doOutput = true
                setRequestProperty("Cookie", cookie)
                setRequestProperty("X-Tak30-Native", "android-driver-v1")
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
            }
            try {
                // Writing the body sends the request, and reading responseCode then waits for the
                // reply. Example mappings: 419 gives Unauthenticated, 503 gives RetryableFailure
                // and 422 gives PermanentFailure.
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
                NativeRequestResult.fromHttp(
                    status = connection.responseCode,
                    location = connection.getHeaderField("Location"),
                )
            } finally {
                connection.disconnect()
            }
        } catch (_: Exception) {
            // Any exception, from building the URL through connecting, writing or timing out, maps
            // to RetryableFailure.
            NativeRequestResult.RetryableFailure
        }
    }
}
