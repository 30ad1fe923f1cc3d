package com.galteno.app.android

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat

/**
 * The very edges of the app: the window background and the status and navigation bars wear the
 * palette's background colour, with bar icons that stay legible on it.
 */
object WindowLook {

    /** Draws the window and its panels in [dark]'s palette. */
    fun apply(activity: Activity, dark: Boolean) {
        // Only the palette's bg is used here; any other colour goes through the three-argument
        // form.
        apply(activity, dark, (if (dark) DarkPalette else LightPalette).bg)
    }

    /**
     * Paints the window and its panels in [background]. The bar icons are light-on-dark when [dark]
     * is set and dark-on-light otherwise.
     */
    fun apply(activity: Activity, dark: Boolean, background: Color) {
        val window = activity.window
        val argb = background.toArgb()
        // The window behind the content gets the same colour as the bars.
        window.setBackgroundDrawable(ColorDrawable(argb))
        window.statusBarColor = argb
        window.navigationBarColor = argb
        // The compat controller sets icon appearance the same way across Android versions.
        val panels = WindowCompat.getInsetsController(window, window.decorView)
        // A light appearance means dark icons, so both flags are the inverse of dark.
        panels.isAppearanceLightStatusBars = !dark
        panels.isAppearanceLightNavigationBars = !dark
    }
}
