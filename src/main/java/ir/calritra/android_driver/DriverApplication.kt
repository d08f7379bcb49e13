/*
 * Sets up process-wide push and update handling at startup: Firebase is initialised, notification
 * channels are ensured, and a push coordinator is built on a fresh token store and exposed to
 * other components. The Firebase token goes to that coordinator once it arrives. Every activity
 * resume triggers a push sync, plus an update check when the resumed activity is MainActivity.
 */
package ir.calritra.android_driver

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import ir.calritra.android_driver.push.PushRegistrationCoordinator
import ir.calritra.android_driver.push.PushTokenStore
import ir.calritra.android_driver.update.AppUpdateCoordinator

class DriverApplication : Application() {
    private lateinit var appUpdateCoordinator: AppUpdateCoordinator

    /**
     * Assigned only in onCreate and read by MyFirebaseMessagingService.onNewToken, so it must be
     * set before any token callback can run.
     */
    internal lateinit var pushCoordinator: PushRegistrationCoordinator
        private set

    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
        Tak30NotificationChannels.ensureCreated(this)
        val store = PushTokenStore(this)
        // najvaToken is cleared on every process start, before the coordinator sees the store.
        store.najvaToken = null
        pushCoordinator = PushRegistrationCoordinator(store)

        appUpdateCoordinator = AppUpdateCoordinator()

        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            if (!token.isNullOrBlank()) pushCoordinator.updateFirebaseToken(token)
        }

        registerActivityLifecycleCallbacks(
            object : ActivityLifecycleCallbacks {
                override fun onActivityResumed(activity: Activity) {
                    pushCoordinator.syncAll()
                    if (activity is MainActivity) {
                        appUpdateCoordinator.check(activity)
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
                override fun onActivityStarted(activity: Activity) = Unit
                override fun onActivityPaused(activity: Activity) = Unit
                override fun onActivityStopped(activity: Activity) = Unit
                override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
                override fun onActivityDestroyed(activity: Activity) = Unit
            },
        )
    }
}
