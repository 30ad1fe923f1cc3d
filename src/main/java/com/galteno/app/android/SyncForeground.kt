package com.galteno.app.android

import kotlinx.coroutines.Deferred

internal suspend fun syncForeground(server: PairedServer, token: Deferred<String?>) {
    // The lambda suspends until token completes, then yields its value.
    server.syncPush { token.await() }
}
