package com.galteno.app.android

/**
 * Opens the approval for a switched request and shows its state, if that request is still on
 * screen.
 */
internal suspend fun AppController.openSwitchRequest(
    server: PairedServer,
    requestId: String,
    deadline: Long,
) {
    // The screen is checked only after this call returns, because it may change meanwhile.
    val state = server.approvals.openSwitch(requestId, deadline)
    val current = screen as? Screen.Request ?: return
    if (!current.isOf(server.id, requestId)) return
    screen = current.copy(state = requestStateOf(state))
}
