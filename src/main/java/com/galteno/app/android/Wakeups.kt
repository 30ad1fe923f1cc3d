package com.galteno.app.android

import android.content.Context
import com.galteno.app.core.Clock
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.phoneHttpClient
import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import kotlinx.coroutines.runBlocking

/**
 * Serves approval wakeups. It fetches what is waiting over a short-lived client with tight timeouts,
 * and falls back to the plain approval notification when anything in that fails.
 */
object Wakeups {

    fun handle(context: Context, kind: WakeKind) {
        val app = context.applicationContext
        // A fresh client per wakeup, closed in finally whether the fetch succeeds or throws.
        val http = phoneHttpClient(
            Android.create {
                // Four seconds to connect and six per read keep a wakeup short; a timeout throws
                // and ends in the plain notification.
                connectTimeout = 4_000
                socketTimeout = 6_000
            },
        )
        try {
            val fetcher = WakeFetcher(
                AppFiles.servers(app), AndroidKeyVaults(BiometricHost()) { false },
                { base, org -> PhoneApi(http, base, org) },
                Clock { System.currentTimeMillis() }, AppFiles.settings(app),
                AndroidWakeNotifier(app),
            )
            // runBlocking holds this thread until the fetch finishes or fails.
            runBlocking { fetcher.wake(kind) }
        } catch (_: Exception) {
            // Fetching failed, so only the plain notification is posted.
            ApprovalNotifier.post(app, kind)
        } finally {
            http.close()
        }
    }
}
