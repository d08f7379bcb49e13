/*
 * There is an update only when the remote code is positive and above the current code.
 */
package ir.calritra.android_driver.update

object AppUpdatePolicy {
    fun isUpdateAvailable(currentVersionCode: Int, remoteVersionCode: Int): Boolean =
        remoteVersionCode > 0 && remoteVersionCode > currentVersionCode
}
