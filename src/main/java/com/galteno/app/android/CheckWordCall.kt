/*
 * Proves the entered word, shows the resulting state, and keeps driving the adding flow only if
 * showState returns true.
 */
package com.galteno.app.android

internal class CheckWordCall(
    private val adding: AppController.Adding,
    private val word: Screen.Word,
    private val controller: AppController,
) {
    suspend fun run() {
        if (controller.showState(adding, adding.flow.prove(word.entered))) {
            controller.drive(adding)
        }
    }
}
