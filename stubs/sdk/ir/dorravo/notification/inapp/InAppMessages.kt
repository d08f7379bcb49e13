// Stand-in for the notification SDK's in-app messages, which cannot be had here: the controller
// keeps the paused flag, the handler loads once post-init is complete.
package ir.dorravo.notification.inapp

import ir.dorravo.internal.CoreLifecycle
import ir.dorravo.notification.di.component

class InAppMessageController {
    /** Paused. */
    @JvmField
    var o = false

    /** Enables (true) or pauses (false) in-app messages. */
    fun a(enabled: Boolean) {
        o = !enabled
    }
}

class InAppMessageControllerFactory {
    private val controller = InAppMessageController()

    fun a(): InAppMessageController = controller
}

/** In-app message handler; b is the lifecycle it waits on. */
class i(@JvmField val b: CoreLifecycle) {
    @Volatile
    var loadCount = 0
        private set

    fun load() {
        loadCount++
    }
}

/** The load that waits for post-init. */
class h(private val handler: i) : () -> Unit {
    override fun invoke() = handler.load()
}

object InAppMessageControllerFactory_Provider {
    fun get(): InAppMessageControllerFactory = component().inAppMessageControllerFactory
}

object InAppMessageHandler_Provider {
    fun get(): i = component().inAppMessageHandler
}
