/*
 * Turns a device id and optional tokens into registrations. A blank device id gives an empty list.
 * Otherwise firebase comes before najva, and each is added only when its token is non-blank.
 */
package ir.calritra.android_driver.push

internal object PushRegistrationPlanner {
    fun plan(
        deviceId: String,
        firebaseToken: String?,
        najvaToken: String?,
    ): List<PushRegistration> {
        if (deviceId.isBlank()) return emptyList()
        return buildList {
            firebaseToken?.takeIf { it.isNotBlank() }?.let {
                add(PushRegistration(provider = "firebase", deviceId = deviceId, token = it))
            }
            najvaToken?.takeIf { it.isNotBlank() }?.let {
                add(PushRegistration(provider = "najva", deviceId = deviceId, token = it))
            }
        }
    }
}
