package ir.calritra.android_driver

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * سرویس قدیمی و غیرفعال.
 *
 * در onCreate و onStartCommand فوراً خود را متوقف می‌کند.
 */
class SuggestService : Service() {
    override fun onCreate() {
        super.onCreate()
        isRunning = false
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isRunning = false
        super.onDestroy()
    }

    companion object {
        /** این سرویس آن را همیشه false قرار می‌دهد. */
        var isRunning = false
    }
}
