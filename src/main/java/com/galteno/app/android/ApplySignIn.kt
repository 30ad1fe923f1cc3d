package com.galteno.app.android

/**
 * Open the sign-in for a request with what the user typed, then show the
 * resulting state — only if that same request is still on screen.
 */
internal suspend fun AppController.applySignIn(
    server: PairedServer,
    request: Screen.Request,
    typed: String,
) {
    val st = server.approvals.openSignIn(request.requestId, typed, request.deadline)
    // Read only after openSignIn returns, since the screen may have changed while it ran.
    val now = screen as? Screen.Request ?: return
    // Another request's screen is left alone.
    if (!now.isOf(server.id, request.requestId)) return
    screen = now.copy(state = requestStateOf(st), busy = false)
}
