// Stand-in for the notification SDK's executors, which cannot be had here.
package ir.dorravo.internal

import android.os.Handler
import android.os.Looper

/** Runs the block on the main thread. */
fun uiExecutor(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
