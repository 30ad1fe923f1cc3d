/*
 * Drives the updater under Robolectric against a local update site that serves a fixed
 * 300,000-byte file. The tests cover a check that finds the app up to date, an offer taken through
 * to an install session, refusal of a changed or foreign-signed file, the at-start switch, and the
 * detour to the unknown-sources setting. The helpers at the bottom build an updater wired to the
 * site and preset the shadow package manager, so the downloaded file reads as version 16 under a
 * chosen signer. Each call to updater makes a new instance, which also becomes
 * UpdateProcess.current.
 */
package com.galteno.app.android.update

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.galteno.app.android.BuildConfig
import com.galteno.stubs.update.LocalUpdateSite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The update job against the local update site: check, download, verify and install. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val apk = ByteArray(300_000) { (it * 31).toByte() }
    /**
     * The installed app's signer; tests pass signer(2) as the archive signer to make the download
     * look foreign.
     */
    private val ours = signer(1)

    private fun updater(site: LocalUpdateSite) = siteUpdater(app, site)

    /**
     * Polls every 10 ms because the updater works on Dispatchers.Default. After 20 seconds, check
     * throws IllegalStateException, so a stuck state fails the test instead of hanging it.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!what()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(10) }
    }

    /** Offers version 16, takes it, and returns the updater once the download was checked. */
    private fun take(site: LocalUpdateSite, archiveSigner: SigningInfo = ours): Updater {
        // Must run before the download, so that reading the file's path returns the preset
        // version-16 info signed by archiveSigner.
        presetInstall(app, ours, archiveSigner)
        return updater(site).apply {
            checkNow()
            until { offer != null }
            install()
            // Waits for either outcome, because a damaged or foreign file ends the work without
            // ever reaching Installing; callers assert which one happened.
            until { work is Work.Installing || work is Work.Ended }
        }
    }

    @Test fun upToDate() = LocalUpdateSite(15, "0.11.1", apk).use { site ->
        val u = updater(site).apply { checkNow() }
        until { !u.checking }
        assertEquals(UpdateNote.UP_TO_DATE, u.line)
        assertNull(u.offer)
    }

    @Test fun offerTakenToInstalled() = LocalUpdateSite(16, "0.12.0", apk).use { site ->
        val u = take(site)
        assertTrue(u.work is Work.Installing)
        // The cache directory disappearing shows the download was handed to the session and
        // removed before the status broadcast is faked.
        until { app.packageManager.packageInstaller.allSessions.isNotEmpty() && !u.dir.exists() }
        val id = app.packageManager.packageInstaller.allSessions.last().sessionId
        app.sendBroadcast(
            Intent(app, InstallStatusReceiver::class.java)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, id)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS),
        )
        // The broadcast reaches the receiver only when the main looper runs, so it is idled before
        // the work can read Ended(INSTALLED).
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Work.Ended(UpdateNote.INSTALLED), u.work)
    }

    @Test fun changedFileIsDamaged() = LocalUpdateSite(16, "0.12.0", apk).use { site ->
        site.served = apk.copyOf().also { it[0] = 1 }
        assertEquals(Work.Ended(UpdateNote.DAMAGED), take(site).work)
    }

    @Test fun otherSignerIsRefused() = LocalUpdateSite(16, "0.12.0", apk).use { site ->
        assertEquals(Work.Ended(UpdateNote.NOT_THIS_APP), take(site, signer(2)).work)
    }

    @Test fun atStartSwitch() = LocalUpdateSite(16, "0.12.0", apk).use { site ->
        updater(site).apply { switchAtStart(false) }.let { off ->
            DirectUpdates(off).foreground()
            // With the switch off, foreground() starts no check.
            assertNull(off.startCheck)
        }
        val on = updater(site)
        // The new updater shares the settings file, so it sees the switch the previous updater
        // turned off.
        assertFalse(on.atStart)
        on.switchAtStart(true)
        DirectUpdates(on).foreground()
        // join waits for the background check, so the dialog and the offer can be asserted without
        // polling.
        runBlocking { on.startCheck!!.join() }
        assertTrue(on.dialog)
        assertEquals(16L, on.offer?.versionCode)
    }

    @Test fun installsAllowedFromThisApp() = LocalUpdateSite(16, "0.12.0", apk).use { site ->
        presetInstall(app, ours, ours)
        // With installs from this app denied, install() must send the user to the setting instead
        // of opening a session.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        val u = updater(site).apply { checkNow() }
        until { u.offer != null }
        u.install()
        // Idles the main looper on each pass so work posted to it can run and start the settings
        // activity.
        until { shadowOf(Looper.getMainLooper()).idle(); shadowOf(app).peekNextStartedActivity() != null }
        assertTrue(u.work is Work.NeedsSwitch)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Once the permission is granted, resumed() moves the work on to installing.
        u.resumed()
        assertTrue(u.work is Work.Installing)
    }
}

/** A signer whose one certificate is 64 bytes of [n]. */
internal fun signer(n: Int) = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(ByteArray(64) { n.toByte() }))) }

/** [Updater.create]'s arguments, with only the site's origin pointed at [site]; the process's updater from now on. */
internal fun siteUpdater(app: Application, site: LocalUpdateSite) = Updater(
    context = app,
    http = UpdateHttp(origin = site.origin),
    installer = Installer(app),
    checks = ApkChecks(app.packageManager, app.packageName, BuildConfig.VERSION_CODE.toLong()),
    settings = FileUpdateSettings(File(app.noBackupFilesDir, Updater.SETTING_OFF)),
    runningCode = BuildConfig.VERSION_CODE.toLong(),
    runningName = BuildConfig.VERSION_NAME,
    dir = File(app.cacheDir, Updater.DIRECTORY),
    scope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
).also { UpdateProcess.current = it }

/** The installed app signed by [ours]; the downloaded file read as version 16 signed by [archive]; installs allowed. */
internal fun presetInstall(app: Application, ours: SigningInfo, archive: SigningInfo) {
    val pm = shadowOf(app.packageManager)
    // The signer the updater compares the download's signer against.
    pm.getInternalMutablePackageInfo(app.packageName).signingInfo = ours
    // Keyed by the exact path where the updater saves its download, so only that file reads as
    // version 16 of this package.
    pm.setPackageArchiveInfo(
        File(File(app.cacheDir, Updater.DIRECTORY), Updater.FILE).path,
        PackageInfo().apply { packageName = app.packageName; longVersionCode = 16; signingInfo = archive },
    )
    // Installs are allowed by default; installsAllowedFromThisApp turns this off afterwards.
    pm.setCanRequestPackageInstalls(true)
}
