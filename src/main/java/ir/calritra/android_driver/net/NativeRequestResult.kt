package ir.calritra.android_driver.net

/** نتیجهٔ عملیات native پس از تحلیل کد HTTP و redirect. */
public sealed interface NativeRequestResult {
    public data object Success : NativeRequestResult
    /** کد 401/419 یا redirect به login یعنی Cookie نامعتبر یا منقضی است. */
    public data object Unauthenticated : NativeRequestResult
    public data object RetryableFailure : NativeRequestResult
    public data object PermanentFailure : NativeRequestResult

    public companion object {
        public fun fromHttp(status: Int, location: String?): NativeRequestResult {
            if (status in 200..299) return Success
            if (status == 401 || status == 419) return Unauthenticated
            if (status in 300..399) {
                if (location?.substringBefore('?')?.endsWith("/login") == true) return Unauthenticated
            }
            return if (status == 408 || status == 429 || status >= 500) {
                RetryableFailure
            } else {
                PermanentFailure
            }
        }
    }
}
