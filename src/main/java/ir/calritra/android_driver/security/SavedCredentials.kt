/*
 * Mobile and password pair, compared by value, kept by CredentialVault.
 */
package ir.calritra.android_driver.security

data class SavedCredentials(
    val mobile: String,
    val password: String
)
