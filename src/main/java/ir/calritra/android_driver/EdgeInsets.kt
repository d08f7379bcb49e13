package ir.calritra.android_driver

/** فاصلهٔ امن هر لبه به پیکسل. */
data class EdgeInsets(
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
