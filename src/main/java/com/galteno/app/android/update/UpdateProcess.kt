package com.galteno.app.android.update

import android.app.Application

object UpdateProcess {

    /** The one [Updater] per process, created on first use. */
    @Volatile var current: Updater? = null
        internal set

    /**
     * Synchronized so that two concurrent first calls cannot create two Updaters.
     */
    @Synchronized
    fun of(app: Application): Updater =
        current ?: Updater.create(app).also { current = it }
}
