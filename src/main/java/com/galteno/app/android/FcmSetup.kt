package com.galteno.app.android

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

/**
 * Sets up the default Firebase app from options built into the code, reusing it once it
 * exists.
 */
object FcmSetup {
    /**
     * The name initializeApp(context, options) gives the app, so the lookup finds one made here.
     */
    private const val APP_NAME = FirebaseApp.DEFAULT_APP_NAME

    /**
     * Synchronized so two callers can't both initialize the default app.
     */
    @Synchronized
    fun app(context: Context): FirebaseApp {
        // Reuses an existing default app, because initializing the same name twice throws.
        val existing = FirebaseApp.getApps(context).firstOrNull { it.name == APP_NAME }
        return existing ?: FirebaseApp.initializeApp(context, options())
    }

    fun options(): FirebaseOptions =
        FirebaseOptions.Builder()
            .setProjectId(BuildConfig.FCM_PROJECT_ID)
            .setApplicationId(BuildConfig.FCM_APPLICATION_ID)
            .setApiKey(BuildConfig.FCM_API_KEY)
            .setGcmSenderId(BuildConfig.FCM_SENDER_ID)
            .build()
}
