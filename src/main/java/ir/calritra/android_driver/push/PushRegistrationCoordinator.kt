/*
 * Keeps server push registrations in step with locally stored tokens. Each token or identity
 * update saves the value and calls syncAll. On the injected scope, syncAll plans the firebase and
 * najva registrations from the store, adds a metrix one when an identity is set, and sends each
 * through registerPush. The mutex runs syncs one at a time, so overlapping updates queue instead
 * of interleaving.
 */
package ir.calritra.android_driver.push

import ir.calritra.android_driver.net.LaravelSessionClient
import ir.calritra.android_driver.net.NativeRequestResult
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class PushRegistrationCoordinator(
    private val store: PushTokenStore,
    private val client: LaravelSessionClient = LaravelSessionClient(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val syncMutex = Mutex()
    @Volatile
    private var metrixIdentity: String? = null

    fun setMetrixIdentity(value: String?) {
        metrixIdentity = value
        // A null identity triggers no sync; it only leaves the metrix entry out of later syncs.
        if (value != null) syncAll()
    }

    fun updateFirebaseToken(token: String) {
        store.firebaseToken = token
        syncAll()
    }

    fun updateNajvaToken(token: String) {
        store.najvaToken = token
        syncAll()
    }

    fun syncAll() {
        scope.launch {
            syncMutex.withLock {
                val registrations = PushRegistrationPlanner.plan(
                    deviceId = store.deviceId,
                    firebaseToken = store.firebaseToken,
                    najvaToken = store.najvaToken,
                )
                // Metrix registrations use a name-based UUID derived from the installation id.
                val metrixRegistration = metrixIdentity?.let { identity ->
                    val metrixDeviceId = UUID.nameUUIDFromBytes(
                        "metrix:${store.deviceId}".toByteArray(Charsets.UTF_8),
                    ).toString()
                    // The same installation id always yields the same metrix device id across
                    // syncs.
                    PushRegistration("metrix", metrixDeviceId, identity)
                }
                // Metrix is sent last. Every result is handled alike, with no retry, so an unsent
                // registration waits for a later sync.
                registrations.plus(listOfNotNull(metrixRegistration)).forEach { registration ->
                    when (client.registerPush(registration.provider, registration.deviceId, registration.token)) {
                        NativeRequestResult.Success,
                        NativeRequestResult.Unauthenticated,
                        NativeRequestResult.RetryableFailure,
                        NativeRequestResult.PermanentFailure,
                        -> Unit
                    }
                }
            }
        }
    }
}
