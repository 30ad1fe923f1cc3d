package com.galteno.app.android

// Hands the paired server a way to fetch the current push token.
internal suspend fun AppController.syncPaired(server: PairedServer) {
    // Passing a lambda lets syncPush read the token when it needs it.
    server.syncPush { push.token() }
}
