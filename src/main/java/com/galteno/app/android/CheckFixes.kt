/*
 * Maps each CheckFix to a system settings intent and launches it: intentOf builds the intent, and
 * open starts it in a new task, returning false when there is no intent or no screen handles it.
 */
package com.galteno.app.android

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

object CheckFixes {
    /** The screen that handles [fix], or null when there is none to open. */
    fun intentOf(context: Context, fix: CheckFix): Intent? = when (fix) {
        // The system screen shows the notification channel whose id is passed here, within this
        // app's package.
        CheckFix.CHANNEL_SETTINGS -> Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            // The approvals notification channel.
            .putExtra(Settings.EXTRA_CHANNEL_ID, "approvals")

        // No intent, so open returns false for this fix without launching anything.
        CheckFix.ALLOW_NOTIFICATIONS -> null
        CheckFix.SECURITY_SETTINGS -> Intent(Settings.ACTION_SECURITY_SETTINGS)
        // Opens this app's own details page, addressed by a package URI built from its package
        // name.
        CheckFix.BATTERY_SETTINGS -> Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.fromParts("package", context.packageName, null),
        )
    }

    fun open(context: Context, fix: CheckFix): Boolean {
        val intent = intentOf(context, fix) ?: return false
        return try {
            // NEW_TASK lets the launch work when the context is not an Activity, where Android
            // otherwise refuses to start it.
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            true
        } catch (_: ActivityNotFoundException) {
            // No screen handles this intent.
            false
        }
    }
}
