package com.galteno.app.android.update

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Bytes off the wire: the update answer and the APK itself.
 *
 * Blocking I/O does not notice that its coroutine was cancelled, so every wait here has an upper bound, and
 * connections are closed in a scope of their own rather than on the calling coroutine.
 */
class UpdateHttp(
    private val origin: String = UpdateSite.ORIGIN,
    private val checkMillis: Long = UpdateSite.CHECK_MILLIS,
    private val stallMillis: Long = STALL_MILLIS,
    private val io: CoroutineContext = Dispatchers.IO,
) {
    /**
     * Disconnect in a scope of its own, so that a cancelled caller does not stop it.
     */
    internal fun closeDetached(c: HttpURLConnection) {
        // Failures of disconnect are swallowed, so closing can be requested more than once.
        CoroutineScope(SupervisorJob() + io).launch { runCatching { c.disconnect() } }
    }

    private fun open(url: String, timeout: Int): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            // Redirects are not followed, so a 3xx answer fails the HTTP_OK check.
            instanceFollowRedirects = false
            connectTimeout = timeout
            readTimeout = timeout
            setRequestProperty("User-Agent", "galteno-app")
        }


    /** Fetch the answer; nothing without answer, without connection, or without success. */
    suspend fun latest(): ByteArray? {
        val c = open(origin + "/app/android/latest.json", checkMillis.toInt())
        // The blocking read runs in a detached scope, so the timeout below does not have to wait for it.
        val reading = CoroutineScope(SupervisorJob() + io).async {
            try {
                if (c.responseCode != HttpURLConnection.HTTP_OK) return@async null
                // An undeclared length reads as -1 and passes here, leaving readAtMost to enforce
                // the 4096-byte cap.
                if (c.contentLengthLong > UpdateSite.MAX_ANSWER) return@async null
                c.inputStream.use { it.readAtMost(UpdateSite.MAX_ANSWER) }
            } catch (e: IOException) {
                null
            } catch (e: RuntimeException) {
                // Runtime failures of the connection count as no answer as well.
                null
            }
        }
        return try {
            withTimeoutOrNull(checkMillis) { reading.await() }
        } finally {
            // Whatever the outcome, drop the read and close the connection off this coroutine.
            reading.cancel()
            closeDetached(c)
        }
    }

    internal fun InputStream.readAtMost(max: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(1024)
        while (true) {
            val n = read(buf)
            if (n < 0) break
            out.write(buf, 0, n)
            // Rejects only after the limit is passed, so exactly max bytes are kept; with max 4096
            // and full 1024-byte reads, the fifth read brings 5120 and gives null.
            if (out.size() > max) return null
        }
        return out.toByteArray()
    }

    /**
     * The default cap is 150 MiB (150 × 1048576).
     */
    suspend fun download(
        url: String,
        into: File,
        max: Long = UpdateSite.MAX_APK,
        progress: suspend (Long, Long?) -> Unit = { _, _ -> },
    ): Fetched {
        // A URL that is not an APK of the update site is refused outright.
        require(LatestAnswer.isApkUrl(url)) { "not an APK of the update site" }
        // The site prefix is swapped for origin, so the request always goes to the configured
        // host.
        val c = open(origin + url.removePrefix(UpdateSite.ORIGIN), stallMillis.toInt())
        // Cancelling the scope closes the connection, which is what breaks a blocking read.
        var done = false
        return try {
            coroutineScope {
                val closer = launch {
                    try {
                        // Suspends until closer.cancel() or cancellation of the scope, then closes
                        // the connection.
                        awaitCancellation()
                    } finally {
                        closeDetached(c)
                    }
                }
                try {
                    // done is set only for Done, so TooLarge and Failed both delete the file.
                    withContext(io) { fetch(c, into, max, progress) }.also { done = it == Fetched.Done }
                } finally {
                    closer.cancel()
                }
            }
        } finally {
            closeDetached(c)
            // A partial file is not kept.
            if (!done) into.delete()
        }
    }

    internal suspend fun fetch(
        c: HttpURLConnection,
        into: File,
        max: Long,
        progress: suspend (Long, Long?) -> Unit,
    ): Fetched {
        var read = 0L
        var told = -1L
        var over = false
        return try {
            if (c.responseCode != HttpURLConnection.HTTP_OK) return Fetched.Failed
            if (c.contentLengthLong > max) return Fetched.TooLarge
            // Null when no length is declared, which skips the short-read check below.
            val total = c.contentLengthLong.takeIf { it >= 0 }
            c.inputStream.use { input ->
                into.outputStream().use { out ->
                    val buf = ByteArray(65536)
                    while (true) {
                        // read() and write() never notice cancellation, so check for it between chunks.
                        coroutineContext.ensureActive()
                        val n = input.read(buf)
                        if (n < 0) break
                        // The chunk that would pass max is never written, so the file never holds
                        // more than max bytes.
                        if (read + n > max) {
                            over = true; break
                        }
                        out.write(buf, 0, n)
                        read += n
                        // Reports once per 256 KiB step; told starts at -1 so the first chunk
                        // always reports, e.g. 65536 read gives step 0.
                        if (read / PROGRESS_STEP != told) {
                            told = read / PROGRESS_STEP; progress(read, total)
                        }
                    }
                }
            }
            when {
                over -> Fetched.TooLarge
                // Cut short against the length declared up front.
                total != null && read != total -> Fetched.Failed
                else -> Fetched.Done
            }
        } catch (e: IOException) {
            Fetched.Failed
        } catch (e: RuntimeException) {
            // Runtime failures of the connection count as a failed fetch as well.
            Fetched.Failed
        }
    }

    companion object {
        const val PROGRESS_STEP = 262_144L
        const val STALL_MILLIS = 30_000L
    }
}
