// Stand-in for Google Play services' fused location provider, which Robolectric lacks: the client it
// hands out keeps the callback the app registers, so a test or the start can deliver fixes to it.
package ir.calritra.android_driver.host

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Proxy
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(LocationServices::class)
class ShadowLocationServices {
    companion object {
        @Volatile
        var callback: LocationCallback? = null

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            Proxy.newProxyInstance(
                FusedLocationProviderClient::class.java.classLoader,
                arrayOf(FusedLocationProviderClient::class.java),
            ) { _, method, args ->
                when (method.name) {
                    "requestLocationUpdates" -> callback = args.firstNotNullOfOrNull { it as? LocationCallback }
                    "removeLocationUpdates" -> if (args[0] === callback) callback = null
                }
                Tasks.forResult<Void>(null)
            } as FusedLocationProviderClient
    }
}
