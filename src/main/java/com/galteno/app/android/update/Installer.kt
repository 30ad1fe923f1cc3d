package com.galteno.app.android.update

import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * Hands a verified APK to PackageInstaller's session API.
 *
 * The result of a commit comes back to [InstallStatusReceiver] through a
 * broadcast PendingIntent. It is mutable on S+: the framework must be
 * allowed to write the status into it.
 */
class Installer(private val context: Context) {

    private val installer get() = context.packageManager.packageInstaller

    /** needs no permission probe: the switch being on is what matters */
    fun canInstall(): Boolean = context.packageManager.canRequestPackageInstalls()

    /**
     * Opens the "install unknown apps" settings page for this package.
     * Does nothing if no activity handles it.
     */
    fun openSwitch() {
        val specific = Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:${context.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(specific)
        } catch (ignored: ActivityNotFoundException) {
        }
    }

    /** Session shape: a full install of this package, of the given size. */
    internal fun params(size: Long) =
        PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            setSize(size)
            // From API 31, every install asks the user to confirm, even where the framework could
            // skip the prompt.
            if (Build.VERSION.SDK_INT >= 31) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
        }

    sealed interface Handed {
        /** nothing was committed, so no result will ever arrive */
        data object Failed : Handed
        /**
         * Carries the id that statusIntent uses as its request code.
         */
        data class Committed(val session: Int) : Handed
        /**
         * The written bytes did not match sha256; the session was abandoned and nothing was
         * committed.
         */
        data object Changed : Handed
    }

    /**
     * Streams [file] into a new session and commits it if the written bytes
     * match [sha256]. [created] receives the session id as soon as the
     * session exists, so the caller can record it.
     */
    fun install(file: File, sha256: ByteArray, created: (Int) -> Unit = {}): Handed {
        val id: Int = try {
            installer.createSession(params(file.length()))
        } catch (thrown: IOException) {
            // No session exists yet and created was never called, so there is nothing to abandon.
            return Handed.Failed
        } catch (broke: RuntimeException) { // the framework throws both kinds
            return Handed.Failed
        }
        created(id) // before openSession: a failure there must not orphan it
        return try {
            installer.openSession(id).use { session ->
                val digest = MessageDigest.getInstance("SHA-256")
                // The declared length is the file's size at this moment, the same value passed to
                // setSize.
                session.openWrite("base.apk", 0, file.length()).use { out ->
                    // Digest what is written, never what is read twice.
                    FileInputStream(file).use { input ->
                        val buf = ByteArray(64 * 1024)
                        // The loop ends only at end of file (-1), and each chunk goes to the
                        // digest and the session in the same order, so the hash covers exactly the
                        // bytes written.
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            digest.update(buf, 0, n)
                            out.write(buf, 0, n)
                        }
                    }
                    // Flushes the written bytes to disk before the stream closes and the session
                    // is committed.
                    session.fsync(out)
                }
                // MessageDigest.isEqual compares in constant time and returns false when sha256 is
                // not 32 bytes long, so a short or empty hash never commits.
                if (!MessageDigest.isEqual(digest.digest(), sha256)) {
                    // The written bytes are not the expected ones: never commit them.
                    session.abandon()
                    Handed.Changed
                } else {
                    session.commit(statusSender(id))
                    Handed.Committed(id)
                }
            }
        } catch (thrown: IOException) {
            // The session exists by now, so any failure in open, write or commit must abandon it
            // rather than leave it owned.
            abandon(id)
            Handed.Failed
        } catch (broke: RuntimeException) {
            abandon(id)
            Handed.Failed
        }
    }

    /** Best-effort: failures are ignored. */
    fun abandon(id: Int) {
        runCatching { installer.abandonSession(id) }
    }

    /**
     * Abandons every session this app still owns, such as one left behind
     * by a process death before its result arrived.
     */
    fun abandonLeftovers() {
        // A failure while listing sessions stops the sweep silently; abandon itself never throws.
        runCatching { for (s in installer.mySessions) abandon(s.sessionId) }
    }

    private fun statusSender(id: Int): IntentSender =
        statusIntent(id).intentSender

    /** The one shape of the status intent, keyed by session id. On S+ it is
     *  mutable so the framework can write the status into it. */
    internal fun statusIntent(id: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            id,
            Intent(context, InstallStatusReceiver::class.java).setPackage(context.packageName),
            (if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0) or PendingIntent.FLAG_UPDATE_CURRENT
        )
}
