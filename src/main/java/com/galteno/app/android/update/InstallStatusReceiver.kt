package com.galteno.app.android.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives install session status broadcasts and hands them to the running updater.
 */
class InstallStatusReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // -1 marks a missing session id; only ids of zero or more are abandoned.
        val id = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1)
        // A missing status counts as failure, never success.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)

        // Only a pending user action carries a confirmation screen to open.
        val confirm = if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) confirmOf(intent) else null

        // With no running updater, or one that did not launch the confirmation, launched is false.
        val launched = UpdateProcess.current?.installStatus(id, status, confirm) ?: false
        // A session waiting for a confirmation nobody will show is abandoned rather than left open.
        if (!launched && id >= 0 && status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Installer(context).abandon(id)
        }
    }

    private fun confirmOf(intent: Intent): Intent? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra(Intent.EXTRA_INTENT)
        }
}
