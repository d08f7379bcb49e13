/*
 * Decides whether a URL points at the one trusted HTTPS host on its default port; the path checks
 * build on that test.
 */
package ir.calritra.android_driver.web

import java.net.URI

internal object DriverUrlPolicy {
    private const val TRUSTED_SCHEME = "https"
    private const val TRUSTED_HOST = "driver.ride-service.example"

    // Only the default port of the trusted scheme and host is accepted.
    fun isTrusted(url: String?): Boolean = runCatching {
        if (url.isNullOrBlank()) return@runCatching false
        // A malformed string makes URI throw, and runCatching turns that into false.
        val uri = URI(url)
        uri.scheme == TRUSTED_SCHEME && uri.host == TRUSTED_HOST && uri.port == -1
    }.getOrDefault(false)

    /**
     * The non-null assertion and the second parse are reached only after isTrusted has parsed the
     * same string successfully.
     */
    fun isLoginPath(url: String?): Boolean = isTrusted(url) && URI(url!!).path == "/login"

    fun isHomePath(url: String?): Boolean = isTrusted(url) && URI(url!!).path == "/home"
}
