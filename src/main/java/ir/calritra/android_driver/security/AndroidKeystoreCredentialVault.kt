/*
 * Encrypts a mobile and password pair as JSON with an AES-GCM key held in the Android Keystore,
 * and keeps the Base64 IV, the ciphertext and a schema number in private SharedPreferences. save
 * creates the key on first use through getOrCreateKey. load only reads an existing key, and on any
 * failure it wipes the stored entry through clear. The keystore key and the prefs file are the
 * state shared by all three methods.
 */
package ir.calritra.android_driver.security

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

class AndroidKeystoreCredentialVault(
    context: Context
) : CredentialVault {
    private val prefs = context.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * Each call uses a fresh cipher. Init without a parameter spec lets the provider pick the IV,
     * so cipher.iv is read back after init and stored next to the ciphertext.
     */
    override fun save(credentials: SavedCredentials) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val bytes = JSONObject()
            .put("mobile", credentials.mobile)
            .put("password", credentials.password)
            .toString()
            .toByteArray(Charsets.UTF_8)
        val encrypted = cipher.doFinal(bytes)
        // The schema, IV and ciphertext go in one edit, so they are written together.
        prefs.edit()
            .putInt(KEY_SCHEMA, SCHEMA_VERSION)
            .putString(
                KEY_IV,
                Base64.encodeToString(cipher.iv, Base64.NO_WRAP)
            )
            .putString(
                KEY_CIPHERTEXT,
                Base64.encodeToString(encrypted, Base64.NO_WRAP)
            )
            .apply()
    }

    override fun load(): SavedCredentials? {
        // An empty file means nothing was ever saved, so null is returned without calling clear.
        if (prefs.all.isEmpty()) return null
        // Any stored entry that cannot be read back is discarded.
        return runCatching {
            // A missing schema reads as 0 and fails here just like a different version. The
            // exception is caught below and the entry is cleared.
            require(prefs.getInt(KEY_SCHEMA, 0) == SCHEMA_VERSION)
            val iv = Base64.decode(
                requireNotNull(prefs.getString(KEY_IV, null)),
                Base64.NO_WRAP
            )
            val encrypted = Base64.decode(
                requireNotNull(
                    prefs.getString(KEY_CIPHERTEXT, null)
                ),
                Base64.NO_WRAP
            )
            val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply {
                load(null)
            }
            // load never generates a key. If the alias is gone, the cast gives null,
            // requireNotNull throws, and the entry is cleared.
            val key = requireNotNull(
                keyStore.getKey(KEY_ALIAS, null) as? SecretKey
            )
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(
                Cipher.DECRYPT_MODE,
                key,
                GCMParameterSpec(GCM_TAG_BITS, iv)
            )
            // doFinal checks the GCM tag, so altered data or a different key throws, and the entry
            // is cleared.
            val json = JSONObject(
                String(cipher.doFinal(encrypted), Charsets.UTF_8)
            )
            SavedCredentials(
                mobile = json.getString("mobile"),
                password = json.getString("password")
            )
        }.onFailure { clear() }.getOrNull()
    }

    /**
     * Only the prefs are erased. The keystore key stays and the next save reuses it.
     */
    override fun clear() {
        prefs.edit().clear().apply()
    }

    private fun getOrCreateKey(): SecretKey {
        val keyStore = KeyStore.getInstance(KEYSTORE_PROVIDER).apply {
            load(null)
        }
        val existing = keyStore.getKey(KEY_ALIAS, null)
        if (existing is SecretKey) return existing

        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE_PROVIDER
        )
        // GCM with no padding must match TRANSFORMATION. A mismatch would make cipher.init reject
        // the key.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or
                    KeyProperties.PURPOSE_DECRYPT
            ).apply {
                setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                setEncryptionPaddings(
                    KeyProperties.ENCRYPTION_PADDING_NONE
                )
                setKeySize(256)
            }.build()
        )
        return generator.generateKey()
    }

    /**
     * If KEY_ALIAS or SCHEMA_VERSION changes, stored entries can no longer be read, and load then
     * clears them.
     */
    private companion object {
        const val PREFS_NAME = "tak30_credentials_v1"
        const val KEY_SCHEMA = "schema"
        const val KEY_IV = "iv"
        const val KEY_CIPHERTEXT = "ciphertext"
        const val KEY_ALIAS = "tak30_driver_login_v1"
        const val TRANSFORMATION =
            "AES/GCM/NoPadding"
        const val KEYSTORE_PROVIDER = "AndroidKeyStore"
        const val SCHEMA_VERSION = 1
        const val GCM_TAG_BITS = 128
    }
}
