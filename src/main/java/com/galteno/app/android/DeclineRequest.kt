package com.galteno.app.android

import com.galteno.app.core.ApprovalFlow

/**
 * Whatever the outcome, the decline confirmation is cleared.
 */
internal suspend fun AppController.declineRequest(flow: ApprovalFlow, shown: Screen.Request) {
    val outcome = flow.decline(shown.requestId, shown.kind)
    screen = shown.copy(
        state = requestStateOf(outcome),
        confirmDecline = false,
    )
    // Only a completed decline discards the notice.
    if (outcome is ApprovalFlow.State.Declined) {
        notices.remove(shown.server.id, shown.requestId)
    }
}
