/*
 * A completed download is handled only when both ids are positive and equal.
 */
package ir.calritra.android_driver.update

object AppUpdateDownloadPolicy {

    fun shouldHandle(completedId: Long, pendingId: Long?): Boolean {
        return completedId > 0L &&
            pendingId != null &&
            pendingId > 0L &&
            completedId == pendingId
    }
}
