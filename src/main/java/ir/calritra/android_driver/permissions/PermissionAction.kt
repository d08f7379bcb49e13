/*
 * The steps the permission flow can ask its caller to take.
 */
package ir.calritra.android_driver.permissions

enum class PermissionAction {
    REQUEST_FOREGROUND_LOCATION,
    START_LOCATION_SERVICE,
    REQUEST_NOTIFICATIONS,
    REQUEST_BACKGROUND_LOCATION,
    SHOW_BACKGROUND_LOCATION_SETTINGS_GUIDANCE,
}
