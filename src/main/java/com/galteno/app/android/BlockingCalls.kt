package com.galteno.app.android

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs a platform call that cannot be cancelled, so one hanging call neither
 * caps a token check nor piles up behind the next one.
 *
 * Cancelling the waiter never interrupts the work: once the deadline passes,
 * the caller stops waiting and the background worker is allowed to finish
 * whenever it must.
 *
 * The two guarantees that matter to a caller:
 *  - no second attempt for the same request starts while an earlier one is
 *    still running, so a timeout cannot multiply a send;
 *  - once a call times out, its result is discarded, never returned.
 */
class BlockingCalls(
    base: CoroutineDispatcher = Dispatchers.IO,
    /** Most calls that may run at once. Beyond this a call waits its turn. */
    val limit: Int = LIMIT,
    /** Injectable clock for tests. Monotonic, so it ignores the wall clock. */
    private val nanoTime: () -> Long = ::monotonicNanos,
) {
    /** A supervised scope, so one failed call cannot take down the others. */
    private val scope = CoroutineScope(SupervisorJob() + base.limitedParallelism(limit))

    /**
     * Requests whose call has not ended yet. While a key is in here, no second
     * attempt for that request starts. Checked and added in one step on the
     * caller thread, so two callers cannot both slip through.
     */
    private val outstanding = ConcurrentSet<Any>()

    /** Calls running right now, and the most that were ever overlapped at once. */
    private val running = AtomicCount()
    private val peakRunning = AtomicCount()

    /** How many requests currently have a call that has not ended yet. */
    val pending: Int get() = outstanding.size

    /** The most calls that were ever overlapped. */
    val peak: Int get() = peakRunning.get()

    /** A deadline this far from now. */
    fun deadlineIn(millis: Long): Deadline =
        Deadline(nanoTime() + millisToNanos(millis.coerceAtLeast(0)))

    /** Whether a deadline has passed. Uses the same monotonic clock throughout. */
    fun passed(deadline: Deadline): Boolean = nanoTime() - deadline.nanos >= 0

    /**
     * Milliseconds left until a deadline, rounded up so that under the deadline
     * is never a zero wait.
     */
    fun millisLeft(deadline: Deadline): Long {
        // Negative or zero when the deadline has passed, which returns 0.
        val nanos = deadline.nanos - nanoTime()
        // Rounds up, so any time left waits at least 1 ms: 1 ns gives 1 ms, and 1_000_001 ns gives
        // 2 ms.
        return if (nanos > 0) (999_999L + nanos) / 1_000_000L else 0
    }

    /**
     * Runs [block], waiting at most [millis].
     *
     * Blocked.Done carries the result, a failure of the work too.
     * Blocked.TimedOut means the deadline passed: the work keeps running and
     * keeps any effect it has already produced, and its result is discarded.
     * Blocked.Busy means the same request is already underway, so nothing was
     * started.
     *
     * Cancelling the calling coroutine gives up the wait but never the work.
     * Work that has not started when the wait is given up is never started.
     */
    suspend fun <T> call(owner: String, kind: CheckCall, millis: Long, block: suspend () -> T): Blocked<T> =
        call(owner, kind, deadlineIn(millis), block)

    /**
     * Runs [block], waiting at most until [deadline].
     *
     * Callers that check a set of peers against one deadline should pass one
     * deadline instead of repeating the full millisecond budget for each peer.
     */
    suspend fun <T> call(
        owner: String,
        kind: CheckCall,
        deadline: Deadline,
        block: suspend () -> T,
    ): Blocked<T> {
        // Null outside a Job, and then no cancellation is linked to the call.
        val caller = coroutineContext[Job]
        // A cancelled caller throws here, before any key is claimed, so nothing is left in
        // outstanding.
        caller?.ensureActive()
        if (passed(deadline)) return Blocked.TimedOut
        // Owner and kind together: the same kind for another owner runs alongside.
        val key = owner to kind
        // Busy launches nothing and leaves the key for the earlier call to free.
        if (!outstanding.add(key)) return Blocked.Busy
        // First side to claim the state wins: a waiter that gives up before the
        // work has started blocks the work from ever starting.
        val state = AtomicCount(NEW)
        // Null means no usable result, either skipped or late, and the waiter turns it into
        // TimedOut.
        val done = CompletableDeferred<Result<T>?>()
        // A child of the caller: once the caller is cancelled or the wait ends,
        // the call is marked abandoned, so work that has not started never will.
        val waived = caller?.let { parent -> Job(parent) }
        // Fires when the caller is cancelled or waived completes. Once the worker has set STARTED,
        // this swap has no effect.
        waived?.invokeOnCompletion { state.compareAndSet(NEW, ABANDONED) }
        try {
            try {
                // Launched in this scope rather than the caller's, so cancelling the caller never
                // cancels the work.
                scope.launch {
                    try {
                        if (!state.compareAndSet(NEW, STARTED)) {
                            // Given up before it started, or the waiter was
                            // cancelled. Starting now would be a call nobody asked for.
                            done.complete(null)
                            return@launch
                        }
                        // The call is claimed before the deadline and the caller
                        // are checked, so a concurrent cancel resolves to exactly
                        // one of a skipped call or an abandoned wait.
                        if (passed(deadline) || caller != null && !caller.isActive) {
                            done.complete(null)
                            return@launch
                        }
                        // Only work that really runs block is counted, never a skipped call.
                        val now = running.incrementAndGet()
                        peakRunning.accumulateMax(now)
                        val outcome: Result<T> = try {
                            try {
                                Result.success(block())
                            } catch (error: CancellationException) {
                                // Rethrown, so done is never completed and the waiter sees
                                // TimedOut at the deadline.
                                throw error
                            } catch (error: Exception) {
                                // A failure of the work is returned as a result,
                                // not thrown.
                                Result.failure(error)
                            }
                        } finally {
                            // In finally, so the count drops even when block throws.
                            running.decrementAndGet()
                        }
                        // A result that arrives after the deadline is discarded,
                        // not returned.
                        done.complete(if (passed(deadline)) null else outcome)
                    } finally {
                        // Frees the key however the work ended, so a timed-out
                        // call can never wedge the request that issued it.
                        outstanding.remove(key)
                    }
                }
            } catch (error: Throwable) {
                // If launch itself throws, the worker's finally never runs. Freeing the key here
                // keeps the request from staying Busy forever.
                outstanding.remove(key)
                throw error
            }
            val result = try {
                // A timeout returns null here too, so a skipped, late or unfinished call all
                // become TimedOut.
                withTimeoutOrNull(millisLeft(deadline)) { done.await() }
            } catch (error: CancellationException) {
                // Give up, but do not interrupt. If the work has not started, it
                // never will. If it has, it runs to its end and its result is
                // discarded. Outstanding is freed only when it does.
                state.compareAndSet(NEW, ABANDONED)
                throw error
            }
            return when (result) {
                null -> {
                    // Has no effect if the worker already set STARTED. That work runs on, and its
                    // late result is discarded.
                    state.compareAndSet(NEW, ABANDONED)
                    Blocked.TimedOut
                }
                else -> Blocked.Done(result)
            }
        } finally {
            // Whatever happened, the caller no longer needs the work's fate: a
            // submitted call must never start on behalf of work nobody awaits.
            waived?.complete()
        }
    }

    /**
     * The worker moves NEW to STARTED and the waiter moves NEW to ABANDONED. Only the first swap
     * wins.
     */
    companion object {
        private const val NEW = 0
        private const val STARTED = 1
        private const val ABANDONED = 2

        /** Default for [limit]. */
        const val LIMIT = 6

        /** Owner name for the phone itself. */
        const val PHONE = "phone"
    }
}
