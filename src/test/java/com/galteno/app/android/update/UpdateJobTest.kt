package com.galteno.app.android.update

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import com.galteno.app.android.AppHarness
import com.galteno.app.android.BuildConfig
import com.galteno.app.android.R
import com.galteno.stubs.update.LocalUpdateSite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The update job through the real screens: the at-start check offers a release, Install takes it to installed. */
class UpdateJobTest : AppHarness() {
    private val site = LocalUpdateSite(16, "0.12.0", ByteArray(300_000) { (it * 31).toByte() })

    /** The process's updater as [Updater.create] makes it, pointed at [site], with updating at start on. */
    override fun beforeStart() {
        val pm = shadowOf(app.packageManager)
        val ours = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(64) { 1 }))) }
        pm.getInternalMutablePackageInfo(app.packageName).signingInfo = ours
        pm.setPackageArchiveInfo(
            File(File(app.cacheDir, Updater.DIRECTORY), Updater.FILE).path,
            PackageInfo().apply { packageName = app.packageName; longVersionCode = 16; signingInfo = ours },
        )
        pm.setCanRequestPackageInstalls(true)
        UpdateProcess.current = Updater(
            context = app,
            http = UpdateHttp(origin = site.origin),
            installer = Installer(app),
            checks = ApkChecks(app.packageManager, app.packageName, BuildConfig.VERSION_CODE.toLong()),
            settings = FileUpdateSettings(File(app.noBackupFilesDir, Updater.SETTING_OFF)),
            runningCode = BuildConfig.VERSION_CODE.toLong(),
            runningName = BuildConfig.VERSION_NAME,
            dir = File(app.cacheDir, Updater.DIRECTORY),
            scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
        ).apply { switchAtStart(true) }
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
}
