// Stand-in for the notification SDK's core, which cannot be had here: a registry of the SDK's
// components and the lifecycle that runs waiting work once post-init is complete.
package ir.dorravo.internal

import java.util.concurrent.ConcurrentHashMap

object MetrixInternals {
    private val components = ConcurrentHashMap<Class<*>, Any>()

    fun <T : Any> registerComponent(type: Class<T>, component: T) {
        components[type] = component
    }

    fun <T> getComponent(type: Class<T>): T? = type.cast(components[type])
}

class CoreLifecycle {
    private val waiting = mutableListOf<() -> Unit>()

    @Volatile
    var isPostInitComplete = false
        private set

    fun waitForPostInit(block: () -> Unit) {
        synchronized(this) {
            if (!isPostInitComplete) {
                waiting += block
                return
            }
        }
        block()
    }

    fun completePostInit() {
        val ready = synchronized(this) {
            isPostInitComplete = true
            waiting.toList().also { waiting.clear() }
        }
        ready.forEach { it() }
    }
}
