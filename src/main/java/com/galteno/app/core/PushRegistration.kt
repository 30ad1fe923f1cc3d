/*
 * Sends a push token only when it differs from the last one sent successfully; forget clears that
 * memory so the next register sends again.
 */
package com.galteno.app.core

import java.util.concurrent.CancellationException

// Push tokens: a token is sent once, and again whenever it changes.
class PushRegistration(
    private val provider: String,
    private val send: suspend (provider: String, token: String) -> Unit,
) {
    private var registered: String? = null

    suspend fun register(token: String): Boolean {
        if (token == registered) return true
        try {
            send(provider, token)
        } catch (cancelled: CancellationException) {
            // Cancellation propagates; any other failure returns false without recording the
            // token, so a retry sends it again.
            throw cancelled
        } catch (unreached: Exception) {
            return false
        }
        registered = token
        return true
    }

    fun forget() {
        registered = null
    }
}
