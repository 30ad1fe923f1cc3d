/*
 * Hands an existing adding flow back to the controller to drive again.
 */
package com.galteno.app.android

internal class AskServerAgainCall(
    private val controller: AppController,
    private val adding: AppController.Adding,
) {
    suspend fun run() {
        controller.drive(adding)
    }
}
