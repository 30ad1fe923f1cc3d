package com.galteno.app.android

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// One health check: run the calls, show the lines found and record whether
// the server answered.
internal suspend fun AppController.runCheck(server: PairedServer, run: Int) {
    val found = try {
        server.check(approvalProbe, push.provider != null, checkDeadlineMillis, checkCalls)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // A check that throws counts as the server being down.
        listOf(CheckLine(CheckKind.SERVER_DOWN, Mark.ATTENTION))
    }
    // The proof line follows the lines the check found.
    val lines = found + proofLine(server.id)
    // Only this server's row gets the new lines; other rows stay as they are.
    updateCheck(
        run,
        // The first line tells whether the server answered.
        then = { lines.firstOrNull()?.let { answered[server.id] = it.kind == CheckKind.SERVER_OK } },
        ) { s -> s.copy(servers = s.servers.map { if (it.server.id == server.id) it.copy(lines = lines) else it }) }
}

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
        launch { controller.runCheck(s, run) }
    }
    // The phone's lines are written back into this run's check state.
    return launch {
        val lines = controller.phoneLines()
        controller.updateCheck(run) { it.copy(phone = lines) }
    }
}
