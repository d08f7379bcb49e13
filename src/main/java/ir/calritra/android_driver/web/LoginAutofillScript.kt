/*
 * Builds a self-invoking JavaScript snippet that does nothing unless the page is on the trusted
 * origin. There it fills the mobile field, and it fills the saved password only when the password
 * form's mobile matches the saved mobile. It then hooks the form's submit so the typed mobile and
 * password are passed to stagePasswordLogin on a window object named Tak30Credentials.
 */
package ir.calritra.android_driver.web

import ir.calritra.android_driver.security.SavedCredentials

import org.json.JSONObject

internal object LoginAutofillScript {
    fun build(credentials: SavedCredentials?): String {
        // JSONObject.quote turns each value into an escaped, double-quoted literal that can be
        // spliced into the script; absent credentials or fields splice in the bare word null.
        val mobile = credentials?.mobile?.let(JSONObject::quote) ?: "null"
        val password = credentials?.password?.let(JSONObject::quote) ?: "null"
        // The in-page origin check mirrors DriverUrlPolicy, and an empty port matches only the
        // default port. The input and change events let page scripts notice the filled values. The
        // data attribute marks a form as bound, so injecting the script repeatedly still adds only
        // one submit listener.
        return """
            (function() {
                'use strict';
                const trustedOrigin = window.location.protocol === 'https:' &&
                    window.location.hostname === 'driver.ride-service.example' &&
                    !window.location.port;
                if (!trustedOrigin) return;

                const savedMobile = $mobile;
                const savedPassword = $password;
                const mobileInput = document.getElementById('driver-mobile');
                const passwordForm = document.getElementById('driver-password-form');
                const passwordInput = document.getElementById('driver-password');
                const passwordMobile = document.getElementById('driver-password-mobile');

                const notifyInputChanged = function(input) {
                    input.dispatchEvent(new Event('input', { bubbles: true }));
                    input.dispatchEvent(new Event('change', { bubbles: true }));
                };

                if (mobileInput && savedMobile) {
                    mobileInput.value = savedMobile;
                    notifyInputChanged(mobileInput);
                }

                if (passwordForm && passwordInput && passwordMobile) {
                    if (savedMobile && savedPassword !== null && passwordMobile.value === savedMobile) {
                        passwordInput.value = savedPassword;
                        notifyInputChanged(passwordInput);
                    }

                    if (passwordForm.dataset.tak30CredentialBound !== '1') {
                        passwordForm.dataset.tak30CredentialBound = '1';
                        passwordForm.addEventListener('submit', function() {
                            if (window.Tak30Credentials &&
                                typeof window.Tak30Credentials.stagePasswordLogin === 'function') {
                                window.Tak30Credentials.stagePasswordLogin(
                                    passwordMobile.value,
                                    passwordInput.value
                                );
                            }
                        });
                    }
                }
            })();
        """.trimIndent()
    }
}
