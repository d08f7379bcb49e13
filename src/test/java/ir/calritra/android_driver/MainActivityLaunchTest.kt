/*
 * Launches MainActivity through its full lifecycle and checks that its application is
 * DriverApplication and that the panel's views exist. It then walks every field of every nested R
 * class, counting those whose id resolves back to the same type and entry name.
 */
package ir.calritra.android_driver

import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityLaunchTest {
    @Test
    fun launchesFromTheManifestApplicationWithItsViewsAtTheFixedIds() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertTrue(activity.application is DriverApplication)
        val views = listOf(
            R.id.webView, R.id.loadingLayout, R.id.offlineLayout, R.id.offlineTitle,
            R.id.offlineMessage, R.id.retryButton, R.id.retryProgress,
        )
        views.forEach { assertNotNull(activity.findViewById<View>(it)) }

        // The 27 resources the app defines sit at the ids that the hand-written R.java gives them.
        var checked = 0
        for (type in R::class.java.declaredClasses) {
            for (field in type.declaredFields) {
                // getInt(null) reads the static id; an id the resources do not know throws, and
                // runCatching turns that into null, so it is not counted.
                val id = field.getInt(null)
                val found = runCatching {
                    activity.resources.getResourceTypeName(id) to
                        activity.resources.getResourceEntryName(id).replace('.', '_')
                }.getOrNull()
                if (found == type.simpleName to field.name) checked++
            }
        }
        // Exactly 27, so an extra or missing match changes the count.
        assertEquals(27, checked)
    }
}
