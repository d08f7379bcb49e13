package ir.calritra.android_driver.net

/** صفحه هنگام بازیابی از حالت آفلاین یا وقتی صفحه‌ای بارگذاری نشده است دوباره بارگذاری می‌شود. */
object ConnectionRecoveryPolicy {
    fun shouldLoad(
        currentUrl: String?,
        recoveringFromOffline: Boolean,
    ): Boolean = recoveringFromOffline || currentUrl.isNullOrBlank() || currentUrl == "about:blank"
}
