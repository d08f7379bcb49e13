/*
 * Decides the next permission steps from the API level and the current grants. Without fine
 * location, only the foreground request is returned. Otherwise the location service starts first,
 * followed by any needed notification or background location step.
 */
package ir.calritra.android_driver.permissions

object PermissionFlow {
    fun next(
        sdkInt: Int,
        fineLocationGranted: Boolean,
        notificationsGranted: Boolean,
        backgroundLocationGranted: Boolean,
    ): List<PermissionAction> {
        if (!fineLocationGranted) {
            return listOf(PermissionAction.REQUEST_FOREGROUND_LOCATION)
        }

        val actions = mutableListOf(PermissionAction.START_LOCATION_SERVICE)

        if (sdkInt >= 33 && !notificationsGranted) {
            actions += PermissionAction.REQUEST_NOTIFICATIONS
        }

        // For example, API 34 with only background location missing gives START_LOCATION_SERVICE,
        // then SHOW_BACKGROUND_LOCATION_SETTINGS_GUIDANCE.
        if (sdkInt == 29 && !backgroundLocationGranted) {
            actions += PermissionAction.REQUEST_BACKGROUND_LOCATION
            return actions
        }

        if (sdkInt >= 30 && !backgroundLocationGranted) {
            actions += PermissionAction.SHOW_BACKGROUND_LOCATION_SETTINGS_GUIDANCE
        }

        return actions
    }
}
