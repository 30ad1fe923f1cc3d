package com.galteno.app.android

import android.app.Application

/**
 * Picks this build's push support by its push flavour: [FcmPush] for `fcm`, [NoPush] otherwise.
 */
internal object PushFlavor {
    /**
     * Each call builds a new support for the given application.
     */
    fun create(app: Application): PushSupport = if (BuildConfig.FLAVOR_push == "fcm") FcmPush(app) else NoPush
}
