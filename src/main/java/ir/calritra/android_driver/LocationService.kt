/*
 * Runs a foreground service that takes high-accuracy fixes about once a minute while the stored
 * driver_session_active flag is on. It uploads a fix through LaravelSessionClient when the driver
 * has moved over 100 m, or when five minutes have passed since the last successful upload.
 * onStartCommand checks the flag and permission, posts the ongoing notification and registers the
 * callback. The callback decides, uploads on a worker thread and stores the last sent position and
 * time in default preferences. A cleared flag or an unauthenticated reply ends tracking.
 */
package ir.calritra.android_driver

import android.Manifest
import android.annotation.SuppressLint
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import ir.calritra.android_driver.net.LaravelSessionClient
import ir.calritra.android_driver.net.NativeRequestResult
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class LocationService : Service() {
    private lateinit var locationClient: FusedLocationProviderClient
    private lateinit var prefs: SharedPreferences
    private lateinit var sessionClient: LaravelSessionClient
    /**
     * The callback claims this with compareAndSet and the worker's finally releases it, so fixes
     * arriving mid-upload are dropped, not queued.
     */
    private val uploadInFlight = AtomicBoolean(false)

    companion object {
        // Set in onCreate and cleared in onDestroy; a second instance created while it is true
        // stops itself at once.
        var isRunning: Boolean = false
        private const val LOCATION_INTERVAL_MS = 60_000L
        private const val MIN_LOCATION_INTERVAL_MS = 60_000L
        private const val MOVEMENT_THRESHOLD_METERS = 100.0
        // Once this long has passed since the last successful upload, the next fix is sent even
        // without movement.
        private const val STATIONARY_HEARTBEAT_MS = 5 * 60 * 1000L
        private const val NOTIFICATION_ID = 1
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // The session can end while the service runs, so every fix rechecks the flag and shuts
            // down instead of uploading.
            if (!prefs.getBoolean("driver_session_active", false)) {
                stopLocationForExpiredSession()
                return
            }
            val loc = result.lastLocation ?: return
            val lat = loc.latitude
            val lng = loc.longitude

            // An unset position reads back as 0, 0, so the first fix counts as infinitely far and
            // always uploads.
            val lastLat = prefs.getFloat("last_lat", 0f).toDouble()
            val lastLng = prefs.getFloat("last_lon", 0f).toDouble()
            // Elapsed-realtime clock, so wall-clock changes do not shift the heartbeat. It restarts
            // at boot, so a stored time ahead of it was taken before a reboot and the heartbeat is due.
            val lastSentAt = prefs.getLong("last_location_sent_elapsed", 0L)
            val nowElapsed = SystemClock.elapsedRealtime()
            // Upload when the driver moved far enough or when the stationary heartbeat is due,
            // and never run two uploads at once.
            val movedDistance = calculateDistance(lastLat, lastLng, lat, lng)
            // Example: last success at 1,000,000 ms and now 1,250,000 ms gives 250,000 ms, under
            // 300,000, so not due; at 1,300,000 ms it is due.
            val heartbeatDue = lastSentAt == 0L || nowElapsed < lastSentAt || nowElapsed - lastSentAt >= STATIONARY_HEARTBEAT_MS
            val shouldUpload = movedDistance > MOVEMENT_THRESHOLD_METERS || heartbeatDue
            // Short-circuiting means compareAndSet runs only when an upload is wanted.
            if (!shouldUpload || !uploadInFlight.compareAndSet(false, true)) {
                return
            }

            thread {
                try {
                    // Only Success stores position and time, so after any failure the heartbeat
                    // stays due and the next fix retries.
                    when (sessionClient.postLocation(lat, lng, loc.accuracy)) {
                        NativeRequestResult.Success -> {
                            prefs.edit()
                                .putFloat("last_lat", lat.toFloat())
                                .putFloat("last_lon", lng.toFloat())
                                .putLong("last_location_sent_elapsed", SystemClock.elapsedRealtime())
                                .apply()
                        }
                        NativeRequestResult.RetryableFailure -> Unit
                        NativeRequestResult.Unauthenticated -> stopLocationForExpiredSession()
                        NativeRequestResult.PermanentFailure -> Unit
                    }
                } finally {
                    uploadInFlight.set(false)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        if (isRunning) {
            stopSelf()
            return
        }
        isRunning = true
        locationClient = LocationServices.getFusedLocationProviderClient(this)
        prefs = PreferenceManager.getDefaultSharedPreferences(this)
        sessionClient = LaravelSessionClient()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // onCreate returns early without setting the client when another instance is running.
        if (::locationClient.isInitialized) {
            locationClient.removeLocationUpdates(locationCallback)
        }
        isRunning = false
        super.onDestroy()
    }

    /**
     * onStartCommand checks permission before calling this.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        // Target and fastest interval are both one minute, so fixes should not come faster even
        // when other clients ask for more.
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY,
            LOCATION_INTERVAL_MS,
        )
            .setMinUpdateIntervalMillis(MIN_LOCATION_INTERVAL_MS)
            .build()

        locationClient.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
    }

    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    private fun stopLocationForExpiredSession() {
        // Clearing the flag first makes a later onStartCommand refuse to restart tracking.
        prefs.edit().putBoolean("driver_session_active", false).apply()
        if (::locationClient.isInitialized) {
            locationClient.removeLocationUpdates(locationCallback)
        }
        stopSelf()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // On failure the service stops and returns START_NOT_STICKY so the system does not
        // recreate it.
        if (!prefs.getBoolean("driver_session_active", false)) {
            stopSelf()
            return START_NOT_STICKY
        }

        if (!hasLocationPermission()) {
            stopSelf()
            return START_NOT_STICKY
        }

        val mainIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this, 0, mainIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(this, "location_channel")
            .setContentTitle("موقعیت پیک فعال است")
            .setContentText("نمونه برای سفارش\u200cهای فعال موقعیت را در پس\u200cزمینه به\u200cروزرسانی می\u200cکند.")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        startForeground(NOTIFICATION_ID, notification)
        startLocationUpdates()
        // After the system recreates the service, the checks above decide whether tracking
        // resumes.
        return START_STICKY
    }

    // Haversine distance in meters; an unset previous position (0, 0) counts as infinitely far.
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        if (lat1 == 0.0 && lon1 == 0.0) return Double.MAX_VALUE
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
            cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
            sin(dLon / 2) * sin(dLon / 2)
        // Example: points 0.001° of latitude apart give dLat ≈ 1.745e-5 rad, a ≈ 7.6e-11, c ≈
        // 1.745e-5 and about 111 m, just over the threshold.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }
}
