package com.galteno.app.android.update

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.PackageManager.GET_SIGNING_CERTIFICATES
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

/**
 * The checks a downloaded file must pass before it may replace the running app: its digest, its
 * package, its version and its signer.
 */
class ApkChecks(
    private val pm: PackageManager,
    private val ownPackage: String,
    private val runningCode: Long,
) {
    /**
     * Checks stop at the first failure, in order: digest, package, version, signer. Only a pass
     * carries the digest.
     */
    fun check(file: File, offer: Offer): Verdict {
        // The bytes first; a file that cannot be read gets the same answer as one with the wrong digest.
        val digest = sha256(file) ?: return Verdict.Refused(Refusal.DAMAGED)
        // offer.sha256 must be lower-case hex as Hex.of writes it; any other case is refused as
        // damaged.
        if (Hex.of(digest) != offer.sha256) return Verdict.Refused(Refusal.DAMAGED)

        val archive = archiveInfo(file) ?: return refused()
        if (archive.packageName != ownPackage) return refused()
        val code = archive.longVersionCode
        // Only the offered version, and only one newer than the running app.
        if (code != offer.versionCode) return refused()
        // Equal or older codes are refused, so the running version is never reinstalled or
        // downgraded.
        if (code <= runningCode) return refused()

        val running = try {
            pm.getPackageInfo(ownPackage, GET_SIGNING_CERTIFICATES)
        } catch (_: PackageManager.NameNotFoundException) {
            // Without the running package there is no signer to compare against, so the file is
            // refused.
            return refused()
        }
        // Both sides need exactly one signer; none or several refuses.
        val theirs = soleSigner(archive) ?: return refused()
        val ours = soleSigner(running) ?: return refused()
        // The two signing certificates must match exactly.
        if (!MessageDigest.isEqual(sha256(theirs), sha256(ours))) return refused()

        return Verdict.Passed(digest)
    }

    private fun refused() = Verdict.Refused(Refusal.NOT_THIS_APP)

    /**
     * A malformed archive may throw rather than return null; both count as not this app.
     */
    private fun archiveInfo(file: File): PackageInfo? = try {
        @Suppress("DEPRECATION")
        pm.getPackageArchiveInfo(file.path, GET_SIGNING_CERTIFICATES)
    } catch (_: RuntimeException) {
        null
    }

    /**
     * The package's single signing certificate, or null when it has none or more than one.
     */
    private fun soleSigner(p: PackageInfo): ByteArray? {
        val info = p.signingInfo ?: return null
        if (info.hasMultipleSigners()) return null
        return info.apkContentsSigners?.singleOrNull()?.toByteArray()
    }

    companion object {
        /**
         * Certificates are compared by these digests.
         */
        fun sha256(bytes: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(bytes)

        /** Null for any read that threw. */
        fun sha256(file: File): ByteArray? = try {
            val md = MessageDigest.getInstance("SHA-256")
            FileInputStream(file).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    // read returns -1 only at end of stream.
                    if (n < 0) break
                    md.update(buffer, 0, n)
                }
            }
            md.digest()
        } catch (_: IOException) {
            null
        }
    }
}
