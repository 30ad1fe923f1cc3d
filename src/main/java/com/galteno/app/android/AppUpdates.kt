package com.galteno.app.android

import androidx.compose.runtime.Composable

/**
 * In-app updates, as each build provides them.
 */
interface AppUpdates {
    /**
     * Composable, so it is called from UI code, unlike foreground and resumed.
     */
    @Composable fun Offer(atHome: Boolean)
    fun foreground()

    /** Called when the app is resumed. */
    fun resumed()

    @Composable fun SettingsRows()
}
