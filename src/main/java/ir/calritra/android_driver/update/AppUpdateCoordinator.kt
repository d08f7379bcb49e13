/*
 * Checks for a newer app version on a background thread and shows a dialog on the UI thread. check
 * fetches through AppVersionClient and compares the result with BuildConfig.VERSION_CODE through
 * AppUpdatePolicy. Only after that does it post showPrompt. Accepting the dialog calls enqueueApk,
 * which hands the APK download to DownloadManager and records its id in AppUpdateDownloadStore.
 * The three flag fields are shared between the calling thread and the worker thread.
 */
package ir.calritra.android_driver.update

import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import ir.calritra.android_driver.BuildConfig
import java.util.concurrent.atomic.AtomicBoolean

class AppUpdateCoordinator(
    private val client: AppVersionClient = AppVersionClient()
) {
    /**
     * compareAndSet lets only one caller start a worker while a fetch is running.
     */
    private val checkInFlight = AtomicBoolean(false)
    @Volatile private var checkedThisProcess = false
    @Volatile private var promptedVersionCode = 0

    fun check(activity: Activity) {
        // Once any fetch finishes, even with a null result, checkedThisProcess stays true and
        // every later call returns at once.
        if (checkedThisProcess || !checkInFlight.compareAndSet(false, true)) return
        Thread {
            val remote = client.fetch()
            checkInFlight.set(false)
            checkedThisProcess = true
            // Example: installed code 41 and remote 42 show a prompt. A remote code of 41, or 0,
            // shows nothing.
            if (
                remote == null ||
                !AppUpdatePolicy.isUpdateAvailable(BuildConfig.VERSION_CODE, remote.versionCode) ||
                promptedVersionCode == remote.versionCode
            ) return@Thread

            // Set before posting, so this instance never prompts twice for the same remote code.
            promptedVersionCode = remote.versionCode
            activity.runOnUiThread {
                // The activity may have closed while the fetch was running. A dialog cannot be
                // shown on a finished activity.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                showPrompt(activity, remote)
            }
        }.start()
    }

    private fun showPrompt(activity: Activity, remote: RemoteAppVersion) {
        val builder = AlertDialog.Builder(activity)
            .setTitle("\u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0628\u0631\u0646\u0627\u0645\u0647")
            .setMessage("\u0646\u0633\u062e\u0647 ${remote.versionName} \u0628\u0631\u0646\u0627\u0645\u0647 \u067e\u06cc\u06a9 \u062a\u06a9\u06f3\u06f0 \u0622\u0645\u0627\u062f\u0647 \u0627\u0633\u062a.")
            .setPositiveButton("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc") { _, _ ->
                enqueueApk(activity, remote)
            }
        // For a mandatory update there is no negative button and cancelling is off, so the only
        // way out is the positive button.
        if (!remote.mandatory) builder.setNegativeButton("\u0628\u0639\u062f\u0627\u064b", null)
        builder.setCancelable(!remote.mandatory).show()
    }

    private fun enqueueApk(activity: Activity, remote: RemoteAppVersion) {
        // Failures from parsing, the service lookup or enqueue are caught here and shown as a long
        // toast instead of being thrown.
        runCatching {
            val request = DownloadManager.Request(Uri.parse(remote.downloadUrl))
                .setMimeType("application/vnd.android.package-archive")
                .setTitle("\u0628\u0647\u200c\u0631\u0648\u0632\u0631\u0633\u0627\u0646\u06cc \u062a\u06a9\u06f3\u06f0 ${remote.versionName}")
                .setDescription("\u062f\u0631 \u062d\u0627\u0644 \u062f\u0631\u06cc\u0627\u0641\u062a \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0628\u0631\u0646\u0627\u0645\u0647 \u067e\u06cc\u06a9")
                .setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                )
                .setDestinationInExternalFilesDir(
                    activity,
                    Environment.DIRECTORY_DOWNLOADS,
                    "tak30-driver-${remote.versionName}.apk"
                )
            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val downloadId = manager.enqueue(request)
            // The id is stored so that a later completion can be matched through consumeIfMatches.
            AppUpdateDownloadStore(activity).record(downloadId)

            Toast.makeText(activity, "\u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0634\u0631\u0648\u0639 \u0634\u062f.", Toast.LENGTH_SHORT)
                .show()
        }.onFailure {
            Toast.makeText(
                activity,
                "\u0634\u0631\u0648\u0639 \u062f\u0627\u0646\u0644\u0648\u062f \u0646\u0633\u062e\u0647 \u062c\u062f\u06cc\u062f \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f.",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
