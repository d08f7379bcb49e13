/*
 * Pads this ConstraintLayout so its content stays clear of the system bars and the display cutout.
 * On each inset dispatch, the listener takes the larger of the two insets for each edge through
 * SafeAreaInsetsPolicy.merge and adds it to the padding the view had when it was constructed.
 */
package ir.calritra.android_driver

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

/** Layout ریشه که بزرگ‌ترین inset میان نوارهای سیستم و display cutout را به پدینگ اولیه اضافه می‌کند. */
class SafeAreaConstraintLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * Padding set in XML is captured once, so repeated inset passes replace the added space
     * instead of stacking it. Example: top padding 16, status bar 24 and cutout 80 give a top of
     * 16 + 80 = 96 on every pass.
     */
    private val initialPaddingLeft = paddingLeft
    private val initialPaddingTop = paddingTop
    private val initialPaddingRight = paddingRight
    private val initialPaddingBottom = paddingBottom

    init {
        ViewCompat.setOnApplyWindowInsetsListener(this) { view, windowInsets ->
            val systemBars =
                windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).let {
                    EdgeInsets(it.left, it.top, it.right, it.bottom)
                }
            val cutouts =
                windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout()).let {
                    EdgeInsets(it.left, it.top, it.right, it.bottom)
                }
            val safeInsets =
                SafeAreaInsetsPolicy.merge(systemBars, cutouts)
            view.setPadding(
                initialPaddingLeft + safeInsets.left,
                initialPaddingTop + safeInsets.top,
                initialPaddingRight + safeInsets.right,
                initialPaddingBottom + safeInsets.bottom,
            )
            // The insets are returned unconsumed, so child views still receive them.
            windowInsets
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // پس از اتصال به پنجره، inset‌ها دوباره درخواست می‌شوند تا پدینگ به‌روز شود.
        ViewCompat.requestApplyInsets(this)
    }
}
