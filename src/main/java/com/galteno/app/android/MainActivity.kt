package com.galteno.app.android

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.lifecycle.ViewModelProvider

/**
 * The app's screen. It keeps the controller in a ViewModel and gives the host
 * the live activity.
 */
class MainActivity : ComponentActivity() {

    private lateinit var model: AppViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ViewModel outlives recreation, so the controller and its state carry over, for
        // example across a rotation.
        model = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application))[AppViewModel::class.java]
        model.host.activity = this
        // Only a fresh launch follows the notification that opened it; a
        // recreation does not.
        if (savedInstanceState == null) openHomeIfAsked(intent)

        // The window look takes the appearance's darkness, given the system's
        // night mode.
        val systemDark = (resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK) ==
            android.content.res.Configuration.UI_MODE_NIGHT_YES
        // The window look is set once from the configuration at creation. The theme below follows
        // isSystemInDarkTheme as it recomposes.
        WindowLook.apply(this, model.controller.appearance.dark(systemDark))
        setContent {
            AppTheme(model.controller.appearance.dark(isSystemInDarkTheme())) {
                AppUi(
                    c = model.controller,
                    version = model.version,
                    nowMillis = System::currentTimeMillis,
                    onClose = ::finish,
                    updates = model.updates,
                )
            }
        }
    }

    override fun onStart() {
        super.onStart()
        model.controller.foreground()
        model.updates.foreground()
    }

    override fun onResume() {
        super.onResume()
        // The binding is taken again on resume, so the visible instance holds it even after
        // another instance has cleared it.
        model.host.activity = this
        model.updates.resumed()
    }

    override fun onDestroy() {
        // Clear the binding only while it is ours.
        if (model.host.activity === this) model.host.activity = null
        super.onDestroy()
    }

    /**
     * A tap that reaches a running activity arrives here, and unlike onCreate it is always
     * followed.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openHomeIfAsked(intent)
    }

    /** Opens home or a request when the intent carries a notification tap. */
    private fun openHomeIfAsked(intent: Intent) {
        when (val open = NotificationIntents.openOf(extrasOf(intent))) {
            is NotificationIntents.Open.Home -> model.controller.showHome(open.notice)
            is NotificationIntents.Open.Request -> model.controller.openFromNotification(
                open.serverId, open.requestId, open.answer, open.note)
            // An intent that does not come from a notification tap opens nothing.
            null -> Unit
        }
    }
}
