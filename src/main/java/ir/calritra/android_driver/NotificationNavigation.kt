/*
 * Maps a candidate link onto a URL under a base, falling back to the base when it is blank,
 * malformed or off-origin.
 */
package ir.calritra.android_driver

import java.net.URI

object NotificationNavigation {
    fun resolve(baseUrl: String, candidate: String?): String {
        if (candidate.isNullOrBlank()) return baseUrl
        if (candidate.startsWith("/") && !candidate.startsWith("//")) {
            return baseUrl.trimEnd('/') + candidate
        }

        // Absolute links are only followed when they stay on the base origin over https.
        return runCatching {
            val base = URI(baseUrl)
            val destination = URI(candidate)
            val sameOrigin =
                destination.scheme == "https" &&
                    destination.host.equals(base.host, ignoreCase = true) &&
                    destination.port == base.port
            if (sameOrigin) destination.toString() else baseUrl
        }.getOrDefault(baseUrl)
    }

    fun resolveFromIntent(baseUrl: String, initialUrlExtra: String?, dataString: String?): String =
        resolve(baseUrl, initialUrlExtra?.takeIf(String::isNotBlank) ?: dataString)
}
