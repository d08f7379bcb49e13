/*
 * Keeps a pending DownloadManager id and a pending APK path in private SharedPreferences on the
 * application context. record stores the id. consumeIfMatches tests a completed id against the
 * stored one through AppUpdateDownloadPolicy and removes it on a match, so a second call with the
 * same id returns false. The path methods store, read and remove only non-blank paths.
 */
package ir.calritra.android_driver.update

import android.content.Context

class AppUpdateDownloadStore(
    context: Context
) {
    private val prefs = context.applicationContext.getSharedPreferences(
        PREFS_NAME,
        Context.MODE_PRIVATE
    )

    fun record(downloadId: Long) {
        if (downloadId <= 0L) return
        prefs.edit().putLong(KEY_DOWNLOAD_ID, downloadId).apply()
    }

    fun consumeIfMatches(completedId: Long): Boolean {
        // Example: with stored id 7, a completed id of 7 returns true and removes the id. An id of
        // 8 returns false and keeps it.
        val pendingId = if (prefs.contains(KEY_DOWNLOAD_ID)) {
            prefs.getLong(KEY_DOWNLOAD_ID, -1L)
        } else {
            null
        }
        if (!AppUpdateDownloadPolicy.shouldHandle(completedId, pendingId)) {
            return false
        }
        prefs.edit().remove(KEY_DOWNLOAD_ID).apply()
        return true
    }

    fun rememberPendingApkPath(path: String) {
        if (path.isBlank()) return
        prefs.edit().putString(KEY_PENDING_APK_PATH, path).apply()
    }

    fun pendingApkPath(): String? =
        prefs.getString(KEY_PENDING_APK_PATH, null)?.takeIf {
            it.isNotBlank()
        }

    fun clearPendingApkPath() {
        prefs.edit().remove(KEY_PENDING_APK_PATH).apply()
    }

    companion object {
        private const val PREFS_NAME = "tak30_app_update_v1"
        private const val KEY_DOWNLOAD_ID = "pending_download_id"
        private const val KEY_PENDING_APK_PATH = "pending_apk_path"
    }
}
