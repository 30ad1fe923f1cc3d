/*
 * Runs the approval flow for a checked statement, then updates the controller's screen, notices
 * and server choice only while the screen still shows this request.
 */
package com.galteno.app.android

import com.galteno.app.core.ApprovalFlow
import com.galteno.app.core.CheckedStatement
import com.galteno.app.core.Prompt

internal class ApproveCall(
    private val flow: ApprovalFlow,
    private val statement: CheckedStatement,
    private val prompt: Prompt,
    private val controller: AppController,
    private val request: Screen.Request,
) {
    suspend fun run() {
        val result = flow.approve(statement, prompt)
        // Only update the screen if it still shows this request.
        val now = controller.screen as? Screen.Request ?: return
        // A Request screen for another server or request id means the user has moved on, so the
        // result is dropped.
        if (!now.isOf(request.server.id, request.requestId)) return
        // Busy stays set only while the result is still Signing.
        controller.screen = with(controller) { now.after(result, busy = result is ApprovalFlow.State.Signing) }
        // Approved or Confirmed results clear this request's notice; any other state keeps it.
        when (result) {
            is ApprovalFlow.State.Approved, is ApprovalFlow.State.Confirmed ->
                controller.notices.remove(request.server.id, request.requestId)
            else -> Unit
        }
        controller.server(request.server.id)?.let { controller.chooseAgainIf(it, request.requestId, result) }
    }
}
