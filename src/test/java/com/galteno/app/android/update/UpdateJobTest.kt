package com.galteno.app.android.update

import android.content.Intent
import android.content.pm.PackageInstaller
import com.galteno.app.android.AppHarness
import com.galteno.app.android.BuildConfig
import com.galteno.app.android.R
import com.galteno.app.android.Res
import com.galteno.app.android.home_settings
import com.galteno.stubs.update.LocalUpdateSite
import androidx.compose.ui.test.performClick
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertEquals
import org.junit.Test

/** The update job through the real screens: the at-start check offers a release, Install takes it to installed. */
class UpdateJobTest : AppHarness() {
    private val site = LocalUpdateSite(16, "0.12.0", ByteArray(300_000) { (it * 31).toByte() })

    /** The process's updater as [Updater.create] makes it, pointed at [site], with updating at start on. */
    override fun beforeStart() {
        signer(1).let { presetInstall(app, it, it) }
        siteUpdater(app, site).switchAtStart(true)
    }

    @After fun done() {
        UpdateProcess.current = null
        site.close()
    }

    @Test fun offeredAndInstalled() {
        waitForText(app.getString(R.string.update_text, "0.12.0", BuildConfig.VERSION_NAME))
        tap(UpdateTags.INSTALL)
        val u = UpdateProcess.current!!
        val installer = app.packageManager.packageInstaller
        waitUntil(what = "install session") { u.work is Work.Installing && installer.allSessions.isNotEmpty() && !u.dir.exists() }
        app.sendBroadcast(
            Intent(app, InstallStatusReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, installer.allSessions.last().sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS),
        )
        waitForText(app.getString(R.string.update_note_installed))
    }

    /** Later hides the offer; after a pairing it stays in Settings, whose check asks the site again and keeps it. */
    @Test fun laterThenCheckFromSettings() {
        waitForText(app.getString(R.string.update_text, "0.12.0", BuildConfig.VERSION_NAME))
        waitForText(app.getString(R.string.update_later)).performClick()
        compose.waitForIdle()
        assertFalse(shows(UpdateTags.DIALOG))
        pairWithoutMail()
        continueHome()
        assertFalse(shows(UpdateTags.DIALOG))
        waitForText(words(Res.string.home_settings)).performClick()
        waitForText(app.getString(R.string.update_available, "0.12.0"))
        tap(UpdateTags.CHECK)
        val u = UpdateProcess.current!!
        waitUntil(what = "second check") { !u.checking && site.requests.count { it == UpdateSite.LATEST_PATH } == 2 }
        assertEquals(16L, u.offer?.versionCode)
        waitForText(app.getString(R.string.update_available, "0.12.0"))
        assertFalse(shows(UpdateTags.DIALOG))
    }
}
