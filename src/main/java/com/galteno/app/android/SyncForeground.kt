package com.galteno.app.android

import kotlinx.coroutines.Deferred

internal suspend fun syncForeground(server: PairedServer, gen: Deferred<String?>) {
    // The lambda suspends until gen completes, then yields its value.
    server.syncPush { gen.await() }
}
