// Stand-in for the notification SDK's component, which cannot be had here: it holds the SDK's
// objects, and its providers hand them out once NotificationInitProvider has registered it.
package ir.dorravo.notification.di

import android.content.Context
import ir.dorravo.internal.CoreLifecycle
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.notification.inapp.InAppMessageControllerFactory
import ir.dorravo.notification.inapp.i
import ir.dorravo.notification.messaging.fcm.FcmHandlerImpl
import ir.dorravo.notification.push.e0

class b(val context: Context) {
    val lifecycle = CoreLifecycle()
    val settings = e0()
    val inAppMessageControllerFactory = InAppMessageControllerFactory()
    val inAppMessageHandler = i(lifecycle)
    val fcmHandler = FcmHandlerImpl(context, settings)
}

internal fun component(): b =
    checkNotNull(MetrixInternals.getComponent(b::class.java)) { "Notification component not registered" }

object Context_Provider {
    fun get(): Context = component().context
}

object CoreLifecycle_Provider {
    fun get(): CoreLifecycle = component().lifecycle
}
