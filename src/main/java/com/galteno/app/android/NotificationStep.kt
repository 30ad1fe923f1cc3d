package com.galteno.app.android

/**
 * Where the notifications ask flow goes next.
 */
enum class NotificationStep {
    /** Ask for the permission. */
    ASK,

    /** Send the user to the system settings. */
    SETTINGS,
}
