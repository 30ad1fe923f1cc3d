package com.galteno.app.android

/** Sync the push registration of this paired server. */
internal suspend fun pushToken(server: PairedServer) {
    // Always called with null; no token is passed from here.
    server.syncPush(null)
}
