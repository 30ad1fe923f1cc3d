package com.galteno.app.android

import android.app.Application
import com.galteno.app.android.update.DirectUpdates

/**
 * Picks this build's update pipeline: [DirectUpdates].
 */
internal object UpdatesFlavor {
    /**
     * Each call builds a new DirectUpdates for the given application.
     */
    fun create(app: Application): AppUpdates = DirectUpdates(app)
}
