package com.galteno.app.android

import androidx.compose.runtime.Composable

/** No self-update surface: nothing is offered and nothing is checked. */
object NoUpdates : AppUpdates {
    override fun foreground() {}
    override fun resumed() {}

    /**
     * This draws nothing, so there is no offer and no settings row.
     */
    @Composable
    override fun Offer(atHome: Boolean) {}

    @Composable
    override fun SettingsRows() {}
}
