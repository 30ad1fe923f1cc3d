package com.galteno.app.android

import com.galteno.app.core.Clock
import com.galteno.app.core.Deadlines
import com.galteno.app.core.NoticeProjection
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.Peeks
import com.galteno.app.core.ServerEntry
import com.galteno.app.core.Servers
import com.galteno.app.core.WaitingRequest

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/** Handles one wake: every paired server with details enabled and a stored peek key is peeked in
 *  parallel on [fetchContext], and each answer is posted as notices. The whole fan-out races one
 *  hard [budgetMillis] deadline; servers that time out, fail, or could not be asked cost the wake
 *  the fixed notification. */
class WakeFetcher(
    private val storage: ServerStorage,
    private val vaults: KeyVaults,
    private val apiFor: (baseUrl: String, org: String) -> PhoneApi,
    private val clock: Clock,
    private val settings: AppSettings,
    private val notifier: WakeNotifier,
    private val budgetMillis: Long = BUDGET_MILLIS,
    private val fetchContext: CoroutineContext = Dispatchers.IO,
) {
    companion object {
        const val BUDGET_MILLIS = 8_000L
    }

    class Outcome(
        val results: Map<String, PeekResult>,
        val fixed: Boolean, // the fixed notification was posted
    )

    suspend fun wake(kind: WakeKind): Outcome {
        /**
         * A load that is not a Read counts as no servers, so the wake posts the fixed line.
         */
        val servers = (storage.load() as? StoredList.Read)?.servers.orEmpty()
        val paired = servers.filter { it.state == ServerEntry.State.PAIRED }
        // Only paired servers with details enabled are asked.
        val details = paired.mapNotNull { s ->
            if (!s.details) return@mapNotNull null
            // A server without its peek key is not asked, which makes the wake a fixed line.
            vaults.of(s.id).peek()?.let { s to it }
        }
        if (details.isEmpty()) {
            notifier.fixed(kind)
            return Outcome(emptyMap(), fixed = true)
        }
        // Time and the quick-approve setting are read once per wake, so every notice of the wake
        // sees the same values.
        val now = clock.nowMillis()
        val quick = settings.quickApprove
        val results = ConcurrentHashMap<String, PeekResult>()
        val lock = Any()
        var done = false
        // Every fetch records its result under the lock and then signals here; unlimited so that
        // signalling never suspends.
        val hiFives = Channel<Unit>(Channel.UNLIMITED)
        /**
         * SupervisorJob keeps one failing fetch from cancelling its siblings; cancelling this
         * scope abandons all stragglers at once.
         */
        val peeking = CoroutineScope(SupervisorJob() + fetchContext)
        for ((server, peek) in details) {
            peeking.launch {
                val result = try {
                    withTimeoutOrNull(budgetMillis) {
                        val api = apiFor(server.record.baseUrl, server.record.org)
                        PeekResult.Answered(Peeks.fetch(api, server.record, peek))
                    } ?: PeekResult.Failed // timed out
                } catch (e: CancellationException) {
                    // Cancellation must propagate rather than become Failed, so an abandoned fetch
                    // records nothing and the catch below never swallows it.
                    throw e
                } catch (e: Exception) {
                    PeekResult.Failed // a failing server is an outcome, never a crash
                }
                // Posting happens under the lock, so no notice can appear after the wait below
                // marks the wake done.
                synchronized(lock) {
                    // The budget is spent: the stragglers were already marked failed and nobody
                    // waits for them any more — they post nothing.
                    if (done) return@launch
                    results[server.id] = if (result is PeekResult.Answered) {
                        // A failed post counts the server as failed.
                        if (post(server, result.requests, now, quick,
                                Servers.accountToTell(paired, server) { s ->
                                    // Marks are computed from each server's own keys.
                                    vaults.of(s.id).load().keys?.let { Servers.markOf(s, it) }
                                })) result else PeekResult.Failed
                    } else result
                }
                hiFives.trySend(Unit)
            }
        }
        // Wait for every fetch to signal, at most for the budget.
        withTimeoutOrNull(budgetMillis) { repeat(details.size) { hiFives.receive() } }
        synchronized(lock) {
            done = true // late fulfillments post nothing, mutate nothing unreported
            // Any slot the budget left empty counts as failed.
            for ((server, _) in details) results.putIfAbsent(server.id, PeekResult.Failed)
        }
        peeking.cancel() // stragglers are abandoned
        // Any failed server, or a paired server that could not be asked, gets the fixed line.
        val fixed = results.values.any { it is PeekResult.Failed } || details.size < paired.size
        if (fixed) notifier.fixed(kind)
        /**
         * getValue cannot miss here because every asked server's slot was filled above.
         */
        return Outcome(details.associate { it.first.id to results.getValue(it.first.id) }, fixed)
    }

    // Posts one server's notice(s) — up to 5 newest. Returns false when posting fails.
    private fun post(
        server: ServerEntry,
        requests: List<WaitingRequest>,
        now: Long,
        quick: Boolean,
        account: String?,
    ): Boolean {
        return try {
            // Newest first, by created_at; unparseable dates sort last.
            val newest = requests.sortedByDescending { Deadlines.parse(it.createdAt) ?: Long.MIN_VALUE }.take(Notices.PER_SERVER)
            // The full request count is passed alongside at most 5 projected notices.
            notifier.show(server, newest.map { NoticeProjection.of(server, it, now, quick, account) }, requests.size, account)
            true
        } catch (_: Exception) {
            false
        }
    }

}
