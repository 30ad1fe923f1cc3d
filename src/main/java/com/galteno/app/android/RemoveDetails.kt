package com.galteno.app.android

import java.util.concurrent.CancellationException

// Removes the peeked approval details of a server; false when that fails.
// Cancellation is rethrown.
internal suspend fun removeDetails(server: PairedServer): Boolean =
    try {
        server.approvals.removePeek()
        true
    } catch (e: CancellationException) {
        // Rethrown so a cancelled caller is not reported as a plain failure.
        throw e
    } catch (e: Exception) {
        false
    }
