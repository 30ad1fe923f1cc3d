package com.galteno.app.core

import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** Drives one waiting request from the list through the approval screen. */
class ApprovalFlow(
    private val api: PhoneApi,
    private val record: PairingRecord,
    private val keys: PhoneKeys,
    private val clock: Clock,
    private val onSession: (OpenedSession) -> Unit = {},
) {
    private var session: OpenedSession? = null
    private var sessionOpenedAt = 0L

    /** The current session, or null before one opens. */
    val opened: OpenedSession? get() = session

    // The state is read across threads; session and sessionOpenedAt have no such marking.
    @Volatile
    var state: State = State.Idle
        private set

    /** Guards the move from showing to signing and every settlement after it. */
    private val transition = Mutex()

    suspend fun waiting(): List<WaitingRequest> = withSession { api.list(it) }

    /** The waiting requests for the list, or the reason there are none. */
    suspend fun list(): WaitingList = try {
        // java.util.concurrent.CancellationException also covers coroutine cancellation, so it is
        // rethrown and never shown as a failed list.
        WaitingList.Loaded(waiting())
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        WaitingList.Failed(failureOf(e))
    }

    // Taken without the lock; a signing in progress then finds its state replaced and keeps Idle.
    fun dismiss() {
        state = State.Idle
    }

    /** Open a sign-in: the typed number is checked before the statement and its options are shown. */
    suspend fun openSignIn(requestId: String, typed: String, deadline: Long): State =
        openConfirmation(requestId, StatementFor.SignIn(typed), deadline)

    /** Open a switch sign-in, which carries no typed number. */
    suspend fun openSwitch(requestId: String, deadline: Long): State =
        openConfirmation(requestId, StatementFor.SignInSwitch, deadline)

    /** Open a confirm-to-send; a kind that is not a send kind is refused before anything is asked. */
    suspend fun openSent(requestId: String, kind: String, deadline: Long): State {
        // The kind is refused locally, with no session opened.
        if (!RequestKind.isSentKind(kind)) {
            state = State.Refused(requestId, StatementRefusal.OTHER_KIND)
            return state
        }
        return openConfirmation(requestId, StatementFor.Sent(kind), deadline)
    }

    private suspend fun openConfirmation(requestId: String, screen: StatementFor, deadline: Long): State {
        // The options are only asked for while more than three seconds of the wait are left.
        val by = deadline - 3_000L
        state = try {
            when {
                // Checked in this order: request id, then typed number, then time, before any
                // network call.
                !PhoneApi.isRequestId(requestId) -> State.Refused(requestId, StatementRefusal.OTHER_REQUEST)
                // A sign-in's typed number must match before anything is asked.
                screen is StatementFor.SignIn && !StatementCheck.isMatch(screen.typed) ->
                    State.WrongNumber(requestId)
                // For example, deadline 10_000 and now 7_000 give by 7_000, so nothing is asked.
                clock.nowMillis() >= by -> State.Failed(ApprovalFailure.NOT_WAITING)
                else -> {
                    val options = withSessionInTime({ clock.nowMillis() < by }) {
                        api.options(it, requestId, (screen as? StatementFor.SignIn)?.typed)
                    }
                    // The show limit counts from when the options arrived, not from when they were
                    // asked for.
                    shown(options, requestId, screen, clock.nowMillis(), by)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: PastTheEnd) {
            // The wait ended while the options were still being asked for.
            State.Failed(ApprovalFailure.NOT_WAITING)
        } catch (e: PhoneApiError.NotTheNumber) {
            // The server did not accept the typed number.
            State.WrongNumber(requestId)
        } catch (e: Exception) {
            State.Failed(failureOf(e, screen.kind))
        }
        return state
    }

    /** Open an ordinary call's consent; an answer other than "once" opens that answer's screen. */
    suspend fun open(requestId: String, answer: String = "once", deadline: Long = Long.MAX_VALUE): State =
        openCall(requestId, if (answer == "once") StatementFor.Call else StatementFor.CallAnswer(answer), deadline)

    /** Open a quick call, which has no deadline of its own. */
    suspend fun openQuick(requestId: String): State = openCall(requestId, StatementFor.QuickCall)

    private suspend fun openCall(requestId: String, screen: StatementFor, deadline: Long = Long.MAX_VALUE): State {
        // No deadline stays Long.MAX_VALUE, so untilIsTheEnd is never true and running out reports
        // EXPIRED. A deadline of 60_000 gives 57_000.
        val by = if (deadline == Long.MAX_VALUE) deadline else deadline - 3_000L
        state = try {
            when {
                !PhoneApi.isRequestId(requestId) -> State.Refused(requestId, StatementRefusal.OTHER_REQUEST)
                clock.nowMillis() >= by -> State.Failed(ApprovalFailure.NOT_WAITING)
                else -> {
                    val options = withSessionInTime({ clock.nowMillis() < by }) {
                        // The answer is passed only for a CallAnswer screen, and the quick flag
                        // only for a quick call.
                        api.options(it, requestId, null, (screen as? StatementFor.CallAnswer)?.answer, screen == StatementFor.QuickCall)
                    }
                    shown(options, requestId, screen, clock.nowMillis(), by)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: PastTheEnd) {
            State.Failed(ApprovalFailure.NOT_WAITING)
        } catch (e: PhoneApiError.Refused) {
            // A conflict on a quick call gets its own reason.
            State.Failed(if (screen == StatementFor.QuickCall && e.status == 409) ApprovalFailure.NOT_QUICK else failureOf(e))
        } catch (e: Exception) {
            State.Failed(failureOf(e))
        }
        return state
    }

    /** Check the words the phone was given against the request, and show them only where they are the request's own. */
    private fun shown(
        options: ApprovalOptions,
        requestId: String,
        screen: StatementFor,
        receivedAt: Long,
        end: Long,
    ): State = when (val r = StatementCheck.check(options.challengeStatement, options.challenge, record.tenant, requestId, screen)) {
        is StatementResult.Checked -> {
            // The window ends at the earliest of our own show limit, the options' end and the wait's end.
            val showEnd = minOf(receivedAt + SHOW_MILLIS, options.endsAt - 3_000L)
            // For example, receivedAt 100_000 gives a show limit of 385_000. With endsAt 300_000
            // that becomes 297_000, and a wait end of 290_000 gives an until of 290_000.
            val until = showEnd.let { minOf(it, end) }
            // End equal to the show end still counts as the wait's end, so running out reports
            // NOT_WAITING.
            State.Showing(r.statement, until, untilIsTheEnd = end <= showEnd)
        }
        is StatementResult.Refused -> State.Refused(requestId, r.why)
    }

    /** What this server can do, as the session reports it. */
    suspend fun can(): Set<String> = withSession { opened?.can ?: emptySet() }

    /** Enrol a peek key on this session, confirmed by the approval key. A server that cannot
     *  enrol one gets [PeekEnrolment.Older]. */
    suspend fun enrolPeek(peek: PeekKey, prompt: Prompt): PeekEnrolment {
        return try {
            // can() may open the session, so it is fresh for the enrolment below.
            if (PEEK !in can()) return PeekEnrolment.Older
            val s = withSession { it }
            // The nonce comes from the device's session challenge and is signed by both keys.
            val nonce = api.sessionChallenge(record.deviceId).nonce
            val message = PhoneProtocol.peekEnrolMessage(record.tenant, record.deviceId, nonce, peek.publicKey)
            val peekSignature = peek.signEnrolment(record.tenant, record.deviceId, nonce)
            // A declined biometric here is its own result, not a failure with NOT_CONFIRMED.
            val approvalSignature = try {
                keys.approval.signShown(message, prompt)
            } catch (e: SigningDeclined) {
                null
            } ?: return PeekEnrolment.Declined
            // A signature the phone would have rejected is reported as the phone's own
            // failure, not spent on the server's answer to a garbage one.
            if (!EcdsaDer.isWellFormed(peekSignature) || !EcdsaDer.isWellFormed(approvalSignature)) throw KeyFailure()
            api.peekEnrol(s, nonce, peek.publicKey, peekSignature, approvalSignature)
            PeekEnrolment.Enrolled
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            PeekEnrolment.Failed(failureOf(e))
        }
    }

    suspend fun removePeek() {
        withSession { api.peekRemove(it) }
    }

    /** Sign and send one block of words, but only if they are still the ones being shown.
     *  [shown] must be the very statement [state] is holding, and once the window has
     *  passed the keystore is not asked at all. */
    suspend fun approve(shown: CheckedStatement, prompt: Prompt): State {
        val signing = transition.withLock {
            // Returning from inside withLock releases the lock.
            val s = state as? State.Showing ?: return state
            // Identity, not equality: a statement reopened since, even with the same words, is a
            // new instance and is not signed.
            if (s.statement !== shown) return state
            // Strictly after: at exactly until, signing may still start, matching the inWindow
            // check used for the retry.
            if (clock.nowMillis() > s.until) {
                return ranOut(s).also { state = it }
            }
            // Signing is set under the lock, so a second approve for the same words finds no
            // Showing and returns without asking the keystore.
            State.Signing(s).also { state = it }
        }
        // The lock is released before the biometric, so dismiss or a new open can move the state
        // while the user is still deciding.
        val result = try {
            signAndSend(signing.showing, prompt)
        } catch (e: CancellationException) {
            // The screen was left while signing: go back to idle unless the state moved on.
            settle(signing, State.Idle)
            throw e
        }
        return settle(signing, result)
    }

    /** The window ran out: NOT_WAITING when the wait's own end bound it, EXPIRED otherwise. */
    private fun ranOut(shown: State.Showing): State =
        State.Failed(if (shown.untilIsTheEnd) ApprovalFailure.NOT_WAITING else ApprovalFailure.EXPIRED)

    private suspend fun signAndSend(shown: State.Showing, prompt: Prompt): State {
        val statement = shown.statement
        val signature = try {
            // The window bounds signing as well as sending: withTimeoutOrNull cancels the signing itself.
            withTimeoutOrNull((shown.until - clock.nowMillis()).coerceAtLeast(0)) {
                keys.approval.signShown(statement.confirmMessage(record.deviceId), prompt)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: SigningDeclined) {
            // A declined biometric goes back to the same Showing instance, so the same statement
            // can be approved again while its window lasts.
            return shown
        } catch (e: Exception) {
            return State.Failed(failureOf(e))
        }
        // The window was spent while signing.
        if (signature == null) return ranOut(shown)
        return try {
            // Never send a malformed signature.
            if (!EcdsaDer.isWellFormed(signature)) throw KeyFailure()
            // A retry is only made while the window is still open.
            val inWindow = { clock.nowMillis() <= shown.until }
            when (statement.kind) {
                RequestKind.ACTION -> {
                    // The approval id comes from the server's answer to this signature.
                    val approved = withSessionInTime(inWindow) { api.approve(it, statement.requestId, signature, statement.longer) }
                    State.Approved(statement.requestId, approved.approvalId)
                }
                // Confirm-to-send.
                RequestKind.SENT -> {
                    withSessionInTime(inWindow) { api.confirmSent(it, statement.requestId, signature) }
                    State.Confirmed(statement.requestId, statement.kind)
                }
                else -> {
                    withSessionInTime(inWindow) { api.confirm(it, statement.requestId, signature) }
                    State.Confirmed(statement.requestId, statement.kind)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: PastTheEnd) {
            ranOut(shown)
        } catch (e: Exception) {
            State.Failed(failureOf(e, statement.kind))
        }
    }

    /** Move from [from] to [to] only if nothing else moved the state meanwhile. Runs even
     *  when the caller has been cancelled. */
    private suspend fun settle(from: State, to: State): State = withContext(NonCancellable) {
        transition.withLock {
            // Compared by identity: if dismiss or a new open replaced the Signing state meanwhile,
            // that newer state is kept and this result is dropped.
            if (state === from) state = to
            state
        }
    }

    /** Decline a request; no biometric is asked for. */
    suspend fun decline(requestId: String, kind: RequestKind = RequestKind.ACTION): State {
        // Not under the lock, and it does not check for an approval in progress.
        state = try { withSession { api.decline(it, requestId, kind == RequestKind.SENT) }; State.Declined(requestId) } catch (e: CancellationException) { throw e } catch (e: Exception) { State.Failed(failureOf(e, kind)) }
        return state
    }

    suspend fun setPush(provider: String, token: String) {
        withSession { api.push(it, provider, token) }
    }

    // The next call opens a new session.
    fun forgetSession() {
        session = null
    }

    /** Like [withSession], but a retry after an unauthorized answer is only made while [inTime] holds. */
    private suspend fun <T> withSessionInTime(inTime: () -> Boolean, block: suspend (String) -> T): T {
        // Set once block was refused: withSession runs this again after a refused cached session,
        // and that run, too, sends only while inTime holds.
        var refused = false
        return withSession {
            if (refused && !inTime()) throw PastTheEnd()
            try {
                block(it)
            } catch (e: PhoneApiError.Unauthorized) {
                // Unauthorized is caught here before withSession sees it, so only inTime decides
                // whether a second try is made.
                if (!inTime()) throw PastTheEnd()
                refused = true
                session = null
                // The session was just cleared, so this opens a new one and runs block once more.
                block(withSession { s -> s })
            }
        }
    }

    private suspend fun <T> withSession(block: suspend (String) -> T): T {
        val fresh = session
        // A session older than SESSION_MILLIS is not used; one refused as unauthorized is
        // dropped and a fresh one opened.
        if (fresh != null && clock.nowMillis() - sessionOpenedAt < SESSION_MILLIS) try { return block(fresh.session) } catch (e: PhoneApiError.Unauthorized) { session = null }
        // Reached with no session, one at least SESSION_MILLIS old, or one just refused as
        // unauthorized; in that last case block runs a second time.
        val opened = Sessions.open(api, record, keys)
        session = opened
        // The age counts from when the open returned, not from when it was asked for.
        sessionOpenedAt = clock.nowMillis()
        // onSession must not fail the call the session was opened for.
        runCatching { onSession(opened) }
        return block(opened.session)
    }

    /** Map an API/signing failure to a short, stable user-facing reason. */
    private fun failureOf(e: Exception, kind: RequestKind = RequestKind.ACTION): ApprovalFailure = when (e) {
        is PhoneApiError.ChooseAgain -> ApprovalFailure.CHOOSE_AGAIN
        is SigningDeclined -> ApprovalFailure.NOT_CONFIRMED
        is PastTheEnd -> ApprovalFailure.NOT_WAITING
        is PhoneApiError.NotConfirmed -> ApprovalFailure.NOT_CONFIRMED
        // A conflict on anything but an ordinary action means it is no longer waiting.
        is PhoneApiError.Refused -> if (kind != RequestKind.ACTION && e.status == 409) ApprovalFailure.NOT_WAITING else ApprovalFailure.REFUSED
        is PhoneApiError.TooLate -> ApprovalFailure.TOO_LATE
        is PhoneApiError.Unauthorized -> ApprovalFailure.SESSION
        is PhoneApiError.Malformed -> ApprovalFailure.BAD_ANSWER
        is PhoneApiError.Unreachable -> ApprovalFailure.UNREACHABLE
        is WrongDevice -> ApprovalFailure.WRONG_DEVICE
        is KeyInvalidated -> ApprovalFailure.KEY_INVALIDATED
        is BiometricMissing -> ApprovalFailure.NO_BIOMETRIC
        // Anything unforeseen is reported as a key failure, without its details.
        else                          -> ApprovalFailure.KEYS
    }

    /** Thrown when a retry would come after the window has ended. */
    private class PastTheEnd : Exception()

    sealed interface State {
        data object Idle : State
        class Showing(
            val statement: CheckedStatement,
            val until: Long,
            /** True when the wait's own end, not the show limit, bounds this window. */
            val untilIsTheEnd: Boolean = false,
        ) : State

        /** The biometric is up for the shown words. */
        class Signing(val showing: Showing) : State
        class WrongNumber(val requestId: String) : State
        class Refused(val requestId: String, val why: StatementRefusal) : State
        class Approved(val requestId: String, val approvalId: String) : State
        class Confirmed(val requestId: String, val kind: RequestKind) : State
        class Declined(val requestId: String) : State
        class Failed(val why: ApprovalFailure) : State
    }

    companion object {
        /** Capability names that [can] may list. */
        const val ANSWERS = "answers"
        const val PEEK = "peek"

        /** How long a session is used before a new one is opened. */
        const val SESSION_MILLIS = 14 * 60_000L

        /** The longest the words are shown. */
        const val SHOW_MILLIS = 285_000L
    }
}
