package com.galteno.app.android

/**
 * Where to send the user from a row's action. Android cannot grant any of
 * these from inside the app: each one hands the grant back to the system.
 */
enum class CheckFix { ALLOW_NOTIFICATIONS, CHANNEL_SETTINGS, SECURITY_SETTINGS, BATTERY_SETTINGS }
