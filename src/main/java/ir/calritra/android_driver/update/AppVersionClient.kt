/*
 * Fetches the published app version as JSON over HTTP GET and turns it into a RemoteAppVersion. It
 * returns null on any exception. Redirects are not followed and both timeouts are ten seconds. A
 * non-2xx status, a body that is not JSON, a version code that is not positive, or a blank name or
 * URL all give null.
 */
package ir.calritra.android_driver.update

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

class AppVersionClient(
    private val baseUrl: String = "https://driver.ride-service.example"
) {
    fun fetch(): RemoteAppVersion? {
        return try {
            // trimEnd stops a trailing slash in baseUrl from producing a double slash before the
            // path.
            val url = URL(baseUrl.trimEnd('/') + "/native/app-version")
            val conn = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("X-Tak30-Native", "android-driver-v1")
                setRequestProperty("Accept", "application/json")
            }
            val body = try {
                // This early return still runs the finally block, so the connection is always
                // disconnected.
                if (conn.responseCode !in 200..299) return null
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }
            val json = JSONObject(body)
            // Missing fields fall back to 0 or empty and fail the check below. mandatory falls
            // back to false.
            val versionCode = json.optInt("version_code", 0)
            val versionName = json.optString("version_name", "")
            val downloadUrl = json.optString("download_url", "")
            if (versionCode <= 0 || versionName.isBlank() || downloadUrl.isBlank()) {
                null
            } else {
                RemoteAppVersion(
                    versionCode = versionCode,
                    versionName = versionName,
                    downloadUrl = downloadUrl,
                    mandatory = json.optBoolean("mandatory", false)
                )
            }
        } catch (e: Exception) {
            null
        }
    }
}
