/*
 * Keeps a deprecated empty class whose constructor ignores its context.
 */
package ir.calritra.android_driver

import android.content.Context

@Suppress("UNUSED_PARAMETER")
@Deprecated("Use the Driver notification subscription flow through Laravel")
class MyFirebaseServices(
    context: Context,
)
