/*
 * One provider, device id and token passed to registerPush.
 */
package ir.calritra.android_driver.push

internal data class PushRegistration(
    val provider: String,
    val deviceId: String,
    val token: String,
)
