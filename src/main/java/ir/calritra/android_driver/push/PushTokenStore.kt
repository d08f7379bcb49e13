/*
 * Stores the installation id and the push tokens in private shared preferences. Getters treat
 * blank values as absent. Setters trim the value, or remove the key.
 */
package ir.calritra.android_driver.push

import android.content.Context
import java.util.UUID

internal class PushTokenStore(context: Context) {
    private val prefs = context.applicationContext
        .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    val deviceId: String
        get() {
            // The first read creates a random UUID, saves it with the asynchronous apply, and
            // returns it; later reads return the saved value.
            return prefs.getString(KEY_DEVICE_ID, null)
                ?.takeIf { it.isNotBlank() }
                ?: UUID.randomUUID().toString().also { generated ->
                    prefs.edit().putString(KEY_DEVICE_ID, generated).apply()
                }
        }

    var firebaseToken: String?
        get() = prefs.getString(KEY_FIREBASE_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) = saveToken(KEY_FIREBASE_TOKEN, value)

    var najvaToken: String?
        get() = prefs.getString(KEY_NAJVA_TOKEN, null)?.takeIf { it.isNotBlank() }
        set(value) = saveToken(KEY_NAJVA_TOKEN, value)

    private fun saveToken(
        key: String,
        value: String?,
    ) {
        prefs.edit().apply {
            // Null or blank removes the key, so the getter then returns null. For example, " abc "
            // is stored as "abc".
            if (value.isNullOrBlank()) {
                remove(key)
            } else {
                putString(key, value.trim())
            }
        }.apply()
    }

    companion object {
        /**
         * Values saved earlier are found only under these exact names.
         */
        private const val PREFS_NAME = "tak30_push_v1"
        private const val KEY_DEVICE_ID = "installation_id"
        private const val KEY_FIREBASE_TOKEN = "firebase_token"
        private const val KEY_NAJVA_TOKEN = "najva_token"
    }
}
