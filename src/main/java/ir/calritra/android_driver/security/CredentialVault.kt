/*
 * Contract for saving, reading back and erasing one credential pair.
 */
package ir.calritra.android_driver.security

interface CredentialVault {
    fun save(credentials: SavedCredentials)

    fun load(): SavedCredentials?

    fun clear()
}
