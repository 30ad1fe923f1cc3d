package com.galteno.app.android

internal class ChooseAnswerCall(
    private val server: PairedServer,
    private val request: Screen.Request,
    private val answer: String,
    private val controller: AppController,
) {
    suspend fun run() {
        // Passes the request's deadline along with the chosen answer.
        val result = server.approvals.open(request.requestId, answer, request.deadline)
        // Ignore the result if the screen has moved on to another request or answer.
        val now = controller.screen as? Screen.Request ?: return
        if (!now.isOf(server.id, request.requestId) || now.answer != answer) return
        controller.screen = with(controller) { now.after(result) }
        // Reached only while the screen still shows this request with this answer.
        controller.chooseAgainIf(server, request.requestId, result)
    }
}
