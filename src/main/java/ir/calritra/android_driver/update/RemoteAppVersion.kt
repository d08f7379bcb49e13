/*
 * Holds a remote version's code, name, download link and mandatory flag.
 */
package ir.calritra.android_driver.update

data class RemoteAppVersion(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String,
    val mandatory: Boolean
)
