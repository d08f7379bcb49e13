/*
 * Holds one pair in memory. It is staged only for a 09 plus nine digit mobile and a non-empty
 * password, and it is handed out once.
 */
package ir.calritra.android_driver.security

class PendingPasswordLogin {
    private var value: SavedCredentials? = null

    fun stage(mobile: String, password: String) {
        // Invalid input returns early and keeps any pair staged before.
        if (!mobile.matches(Regex("09\\d{9}"))) return
        if (password.isEmpty()) return
        value = SavedCredentials(mobile, password)
    }

    fun consumeForSuccessfulHome(): SavedCredentials? {
        val staged = value
        value = null
        return staged
    }

    fun clear() {
        value = null
    }
}
