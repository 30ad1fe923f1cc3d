package com.galteno.app.android

import android.app.Activity
import android.view.WindowManager

/** Turns FLAG_SECURE on or off for the activity's window. */
object SecureWindow {
    /**
     * Adding or clearing the same flag twice leaves the window unchanged.
     */
    fun set(activity: Activity, secure: Boolean) {
        if (secure) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
