/*
 * Exposes three JavaScript-callable methods that stage or clear a pending password login and wipe
 * saved credentials. Each method acts only when the page's current URL passes
 * DriverUrlPolicy.isTrusted.
 */
package ir.calritra.android_driver.web

import android.webkit.JavascriptInterface

import ir.calritra.android_driver.security.CredentialVault
import ir.calritra.android_driver.security.PendingPasswordLogin

internal class DriverCredentialBridge(
    private val currentUrl: () -> String?,
    private val pending: PendingPasswordLogin,
    private val vault: CredentialVault
) {
    @JavascriptInterface
    fun stagePasswordLogin(mobile: String, password: String) {
        // The URL is read again on every call, so a call made while an untrusted page is loaded is
        // silently ignored and the script gets no error.
        if (!DriverUrlPolicy.isTrusted(currentUrl())) return
        pending.stage(mobile, password)
    }

    @JavascriptInterface
    fun clearPendingPasswordLogin() {
        if (!DriverUrlPolicy.isTrusted(currentUrl())) return
        pending.clear()
    }

    @JavascriptInterface
    fun clearSavedCredentials() {
        if (!DriverUrlPolicy.isTrusted(currentUrl())) return
        pending.clear()
        vault.clear()
    }
}
