// Stand-in for the notification SDK's start-up, which cannot be had here: the manifest declares
// this provider, which registers the SDK's component when the app starts and completes post-init.
package ir.dorravo.notification.internal

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import ir.dorravo.internal.MetrixInternals
import ir.dorravo.notification.di.b

class NotificationException(message: String) : Exception(message)

class NotificationInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        val component = b(requireNotNull(context).applicationContext)
        MetrixInternals.registerComponent(b::class.java, component)
        component.lifecycle.completePostInit()
        return true
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
