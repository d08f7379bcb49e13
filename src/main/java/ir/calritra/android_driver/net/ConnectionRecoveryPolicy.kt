package ir.calritra.android_driver.net

/** صفحه هنگام بازیابی از حالت آفلاین یا وقتی صفحه‌ای بارگذاری نشده است دوباره بارگذاری می‌شود. */
object ConnectionRecoveryPolicy {
    fun shouldLoad(
        webViewUrl: String?,
        offlinePageVisible: Boolean,
    ): Boolean = offlinePageVisible || webViewUrl.isNullOrBlank() || webViewUrl == "about:blank"
}
