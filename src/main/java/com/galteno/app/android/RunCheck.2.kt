package com.galteno.app.android

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** One check per asked server from this pass, plus the phone's own lines.
 *  Each runs on its own coroutine, so no result waits on another. */
internal fun CoroutineScope.launchChecks(
    asked: List<PairedServer>,
    controller: AppController,
    run: Int,
): Job {
    // Only the phone-lines job is returned, so joining the result does not wait for the server
    // checks.
    asked.forEach { s ->
        launch { checkServer(s, controller, run) }
    }
    // The phone's lines are written back into this run's check state.
    return launch {
        val lines = controller.phoneLines()
        controller.updateCheck(run) { it.copy(lines = lines) }
    }
}
