package com.galteno.app.android

/**
 * Opens the approval for a sent request and shows its state, if that request is still on screen.
 */
internal suspend fun AppController.openSentRequest(
    server: PairedServer,
    requestId: String,
    sentKind: String,
    deadline: Long,
) {
    // The call runs first, then the screen is rechecked, since it may have changed meanwhile.
    val state = server.approvals.openSent(requestId, sentKind, deadline)
    val current = screen as? Screen.Request ?: return
    if (!current.isOf(server.id, requestId)) return
    screen = current.copy(state = requestStateOf(state))
}
