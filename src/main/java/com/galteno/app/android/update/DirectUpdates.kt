/*
 * Adapts the AppUpdates hooks to one Updater: foreground and resume calls pass straight through,
 * and the offer dialog and settings rows are composed from that same updater.
 */
package com.galteno.app.android.update

import android.app.Application
import androidx.compose.runtime.Composable
import com.galteno.app.android.AppUpdates

/**
 * App updates for the direct build, forwarded to an [Updater].
 */
class DirectUpdates(val updater: Updater) : AppUpdates {
    /**
     * The application is handed to UpdateProcess.of, which supplies the updater.
     */
    constructor(app: Application) : this(UpdateProcess.of(app))

    override fun foreground() = updater.foreground()
    override fun resumed() = updater.resumed()

    @Composable
    override fun Offer(atHome: Boolean) = UpdateDialog(updater, atHome)

    @Composable
    override fun SettingsRows() = UpdateRows(updater)
}
