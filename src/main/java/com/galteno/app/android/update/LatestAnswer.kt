package com.galteno.app.android.update

import com.galteno.app.core.Canonical
import com.galteno.app.core.CanonicalError
import com.galteno.app.core.JInt
import com.galteno.app.core.JObj
import com.galteno.app.core.JStr

/** Pure parsing of the latest-version answer — no Context, no TLS, no IO. */
object LatestAnswer {

    private val NAME = Regex("[A-Za-z0-9._-]{1,32}")
    private val APK_NAME = Regex("[A-Za-z0-9._-]{1,64}")
    private val SHA256 = Regex("[0-9a-f]{64}")

    /**
     * Every rejection is the same "no offer", deliberately: the distinction
     * between a diminished document and an absent one has no consequence on
     * this side of the wire.
     */
    fun parse(body: ByteArray): Offer? {
        // The size is checked before parsing, so an oversized body is never parsed.
        if (body.size > UpdateSite.MAX_ANSWER) return null
        val doc = try {
            Canonical.parse(body)
        } catch (rejected: CanonicalError) {
            return null
        } as? JObj ?: return null
        // Zero, negatives and values beyond a 32-bit int are all no offer.
        val code = (doc["versionCode"] as? JInt)?.toLongOrNull()
            ?.takeIf { it in 1..Int.MAX_VALUE } ?: return null
        val name = (doc["versionName"] as? JStr)?.value?.takeIf { NAME.matches(it) } ?: return null
        val url = (doc["url"] as? JStr)?.value?.takeIf(::isApkUrl) ?: return null
        // Lowercase hex only: 64 characters, 32 bytes; uppercase is rejected.
        val sha = (doc["sha256"] as? JStr)?.value?.takeIf { SHA256.matches(it) } ?: return null
        return Offer(code, name, url, sha)
    }

    /** Only "<APK_PREFIX><name>.apk" with a plain file name is accepted. */
    fun isApkUrl(url: String): Boolean =
        url.startsWith(UpdateSite.APK_PREFIX) && url.endsWith(".apk") &&
            // At least one name character before ".apk": a bare prefix is
            // not a name, and must not index into the string.
            url.length >= UpdateSite.APK_PREFIX.length + 1 + ".apk".length &&
            APK_NAME.matches(url.substring(UpdateSite.APK_PREFIX.length, url.length - ".apk".length)) &&
            !url.substring(UpdateSite.APK_PREFIX.length).contains("..")

    /** A missing or rejected body is Failed; an offer no newer than
     *  [runningCode] is UpToDate. */
    fun checked(body: ByteArray?, runningCode: Long): Checked {
        val offer = body?.let(::parse) ?: return Checked.Failed
        // An equal versionCode counts as UpToDate, not Available.
        return if (offer.versionCode > runningCode) Checked.Available(offer) else Checked.UpToDate
    }
}
