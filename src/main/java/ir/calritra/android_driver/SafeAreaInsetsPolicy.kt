package ir.calritra.android_driver

/** ترکیب ایمن inset سیستمی و برش نمایشگرها (مانند سوراخ دوربین). */
object SafeAreaInsetsPolicy {
    fun merge(
        systemBars: EdgeInsets,
        displayCutout: EdgeInsets,
    ): EdgeInsets =
        EdgeInsets(
            left = maxOf(systemBars.left, displayCutout.left),
            top = maxOf(systemBars.top, displayCutout.top),
            right = maxOf(systemBars.right, displayCutout.right),
            bottom = maxOf(systemBars.bottom, displayCutout.bottom),
        )
}
