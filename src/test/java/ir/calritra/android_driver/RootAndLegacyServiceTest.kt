/*
 * Checks that the launched activity's content root is a SafeAreaConstraintLayout, which pads each
 * side by its own padding plus the larger of the system-bar and cutout insets, and that
 * SuggestService stops itself as soon as it gets a start command.
 */
package ir.calritra.android_driver

import android.view.ViewGroup
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The safe-area root (job 16) and the legacy suggest service (job 17). */
@RunWith(RobolectricTestRunner::class)
class RootAndLegacyServiceTest {
    @Test
    fun theRootPadsEachSideByItsPaddingAndTheLargerInset() {
        val activity = TestHost.launch().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)
        assertTrue(content.getChildAt(0) is SafeAreaConstraintLayout)

        val attrs = Robolectric.buildAttributeSet().addAttribute(android.R.attr.padding, "4px").build()
        val root = SafeAreaConstraintLayout(RuntimeEnvironment.getApplication(), attrs)
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 40, 10, 20))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 60, 0, 0))
            .build()
        ViewCompat.dispatchApplyWindowInsets(root, insets)
        // Worked per side with 4px padding: left 4+max(0,30)=34, top 4+max(40,60)=64, right
        // 4+max(10,0)=14, bottom 4+max(20,0)=24; summing the insets would give 104 at the top.
        assertEquals(listOf(34, 64, 14, 24), listOf(root.paddingLeft, root.paddingTop, root.paddingRight, root.paddingBottom))
    }

    @Test
    fun theSuggestServiceStopsItselfAtOnce() {
        val service = Robolectric.buildService(SuggestService::class.java).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // The companion flag must read false once the service has stopped.
        assertFalse(SuggestService.isRunning)
    }
}
