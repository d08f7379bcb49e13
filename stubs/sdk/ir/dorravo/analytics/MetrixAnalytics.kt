// Stand-in for the analytics SDK, which cannot be had here: it keeps the user id and the events it
// is given, and sends nothing.
package ir.dorravo.analytics

import java.util.concurrent.CopyOnWriteArrayList

object MetrixAnalytics {
    val events = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()

    fun newEventByName(name: String, attributes: Map<String, String>) {
        events += name to attributes
    }

    object User {
        @Volatile
        var customUserId: String? = null
            private set

        fun setUserCustomId(id: String) {
            customUserId = id
        }
    }
}
