// Stand-in for the notification SDK's settings, which cannot be had here: the notifications-enabled
// and custom-sound flags and the app's notification listener.
package ir.dorravo.notification.push

import ir.dorravo.notification.di.component
import kotlin.properties.Delegates
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

fun interface MetrixNotificationListener {
    fun onNotification(data: Map<String, String>)
}

class e0 {
    /** Backs notificationsEnabled (f[0]). */
    @JvmField
    val b: ReadWriteProperty<Any?, Boolean> = Delegates.observable(true) { _, _, _ -> }

    var notificationsEnabled: Boolean by b

    @Volatile
    private var customSound = true

    @JvmField
    @Volatile
    var e: MetrixNotificationListener? = null

    fun a(enabled: Boolean) {
        customSound = enabled
    }

    fun a(): Boolean = customSound

    companion object {
        @JvmField
        val f: Array<KProperty<*>> = arrayOf(e0::notificationsEnabled)
    }
}

object NotificationSettings_Provider {
    fun get(): e0 = component().settings
}
