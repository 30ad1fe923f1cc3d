package com.galteno.app.android

import com.galteno.app.core.DeviceKey
import com.galteno.app.core.EcdsaDer
import com.galteno.app.core.OpenedSession
import com.galteno.app.core.P256PublicKey
import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PeekKey
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.PhoneApiError
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull

// The part of the check a paired server allows: the server, then the session,
// then push, details and grade rows in turn. A failure at the server or the
// session ends the run. Everything that touches a device (the key stored on
// this phone, the signature, the approval key) goes through a shared
// [blockingCall]; every network call sits on its own timeout within the same
// deadline. A null entry in the lines marks where the approval key's line goes
// once that call has come back.
internal suspend fun CoroutineScope.runServerCheck(
    calls: BlockingCalls,
    deadlineMillis: Long,
    record: PairingRecord,
    deviceKey: DeviceKey,
    approvalPublic: P256PublicKey,
    wantsPush: Boolean,
    detailsOn: Boolean,
    approvalKey: () -> ApprovalKeyState,
    serverId: String,
    api: PhoneApi,
    onSession: (OpenedSession) -> Unit,
    peek: () -> PeekKey,
): List<CheckLine> {
    val lines = ArrayList<CheckLine?>()
    val deadline = calls.deadlineIn(deadlineMillis)
    // Started before the challenge so the approval key call overlaps the network calls. Every
    // return goes through finishLines, which awaits it, so it is never left behind.
    val approvalAnswer = async { blockingCall(calls, serverId, deadline, CheckCall.APPROVAL_PROBE) { approvalKey() } }

    // Row: the server's challenge.
    val challenge = requestWithTimeout(this, calls, deadline) { sessionChallengeFor(api, record) }

    val nonce = challenge?.getOrNull()?.nonce
    if (nonce == null) {
        lines += CheckLine(
            when (challenge?.exceptionOrNull()) {
                // A timed-out request gives a null challenge and so no exception. That case reads
                // as slow, not down.
                null -> CheckKind.SERVER_SLOW
                is PhoneApiError.Malformed -> CheckKind.SERVER_BAD_ANSWER
                is PhoneApiError.Refused -> CheckKind.SERVER_REFUSED
                else -> CheckKind.SERVER_DOWN
            },
            Mark.ATTENTION,
        )
        // Rows the check never got to: NOT_CHECKED.
        lines += CheckLine(CheckKind.SESSION_NOT_CHECKED, Mark.NOT_CHECKED)
        // The approval key's line still shows after an early stop. This placeholder is filled by
        // finishLines.
        lines += null
        return finishLines(approvalAnswer, lines)
    }
    lines += CheckLine(CheckKind.SERVER_OK, Mark.OK)

    // Row: the key held on this phone.
    val proof = blockingCall(calls, serverId, deadline, CheckCall.DEVICE_SIGN) {
        // The signature covers the open message built from this challenge's nonce, so it fits only
        // this session request.
        signSession(deviceKey, record, nonce)
    }
    // Busy and TimedOut are not Done, so they leave the signature null. A Done that failed or
    // holds a malformed DER signature leads to SESSION_KEYS.
    val signature = (proof as? Blocked.Done<ByteArray>)?.result?.getOrNull()
    // A malformed signature is never sent to the server.
    if (signature == null || !EcdsaDer.isWellFormed(signature)) {
        lines += when (proof) {
            // A busy device call leaves the session unchecked rather than marked for attention.
            Blocked.Busy ->
                CheckLine(CheckKind.SESSION_NOT_CHECKED, Mark.NOT_CHECKED)
            Blocked.TimedOut ->
                CheckLine(CheckKind.SESSION_SLOW, Mark.ATTENTION)
            is Blocked.Done -> CheckLine(CheckKind.SESSION_KEYS, Mark.ATTENTION)
        }
        lines += null
        return finishLines(approvalAnswer, lines)
    }

    // Row: the session.
    val opened = requestWithTimeout(this, calls, deadline) {
        openSession(api, record, nonce, signature)
    }
    val session = opened?.getOrNull()
    if (session == null) {
        lines += CheckLine(
            when (opened?.exceptionOrNull()) {
                is PhoneApiError.Refused -> CheckKind.SESSION_REFUSED
                null -> CheckKind.SESSION_SLOW
                is PhoneApiError.Malformed -> CheckKind.SESSION_BAD_ANSWER
                else -> CheckKind.SESSION_DOWN
            },
            Mark.ATTENTION,
        )
        lines += null
        return finishLines(approvalAnswer, lines)
    }
    // The session must name this phone's own keys; otherwise the server holds
    // another phone's pairing.
    val expectedFingerprint = record.fingerprint(deviceKey.publicKey, approvalPublic)
    if (session.deviceFingerprint != expectedFingerprint) {
        lines += CheckLine(CheckKind.SESSION_OTHER_PHONE, Mark.ATTENTION)
        lines += null
        return finishLines(approvalAnswer, lines)
    }
    // A failing handler does not fail the check.
    runCatching { onSession(session) }
    lines += CheckLine(CheckKind.SESSION_OK, Mark.OK)

    // Push row, only when asked for.
    if (wantsPush) {
        lines += when (session.push) {
            true -> CheckLine(CheckKind.PUSH_HELD, Mark.OK)
            false -> CheckLine(CheckKind.PUSH_MISSING, Mark.ATTENTION)
            // An older server does not say.
            null -> CheckLine(CheckKind.PUSH_OLDER, Mark.NOT_CHECKED)
        }
    }
    if (detailsOn) {
        lines += if ("peek" !in session.can) {
            // A server without the details capability.
            CheckLine(CheckKind.PEEK_OLDER, Mark.NOT_CHECKED)
        } else {
            ServerCheck.peekLine(
                { blockingCall(calls, serverId, deadline, CheckCall.PEEK_READ) { peek() } },
                { requestWithTimeout(this, calls, deadline) { sessionChallengeFor(api, record).nonce } },
                { key, bytes ->
                    blockingCall(calls, serverId, deadline, CheckCall.PEEK_SIGN) {
                        // Signed with the peek key, through the PEEK_SIGN device call kind, as
                        // ServerCheck.run does.
                        signPeekFor(key, record, bytes)
                    }
                },
                { raw, signature ->
                    requestWithTimeout(this, calls, deadline) {
                        peekWaiting(api, record, raw, signature)
                    }
                },
            )
        }
    }

    // Placeholder for the approval key's line, then the grade row.
    lines += null
    // The grade row comes after the approval placeholder, so the approval line sits just above it.
    when (session.grade) {
        "calls" -> lines += CheckLine(CheckKind.GRADE_CALLS, Mark.OK)
        "passkey" -> lines += CheckLine(CheckKind.GRADE_PASSKEY, Mark.OK)
        // A grade this phone does not know stays unsaid; only a server that
        // does not report push either is taken for an older one.
        else ->
            if (session.push == null) {
                lines += CheckLine(CheckKind.GRADE_OLDER, Mark.NOT_CHECKED)
            }
    }
    return finishLines(approvalAnswer, lines)
}

private suspend fun <T> blockingCall(
    calls: BlockingCalls,
    serverId: String,
    deadline: Deadline,
    kind: CheckCall,
    block: suspend () -> T,
): Blocked<T> = calls.call(serverId, kind, deadline, block)

// The same wait with a deadline [deadline] ms from now; running out of time fails the result.
internal suspend fun <T> request(scope: CoroutineScope, calls: BlockingCalls, deadline: Long, block: suspend () -> T): Result<T> =
    requestWithTimeout(scope, calls, calls.deadlineIn(deadline), block) ?: Result.failure(TimeoutException("deadline passed"))

// Null when the deadline has passed or the call ran out of time.
internal suspend fun <T> requestWithTimeout(
    scope: CoroutineScope,
    calls: BlockingCalls,
    deadline: Deadline,
    block: suspend () -> T,
): Result<T>? {
    // Throws at once if the scope is already cancelled, before any timeout is set up.
    scope.ensureActive()
    return withTimeoutOrNull(calls.millisLeft(deadline)) {
        // Checked again inside the timeout so that a deadline already reached never starts the
        // request.
        if (!isActive || calls.passed(deadline)) return@withTimeoutOrNull null
        try {
            Result.success(block())
        } catch (error: CancellationException) {
            // Rethrown so the timeout raised by withTimeoutOrNull, a CancellationException, ends
            // as a null result and not as a failed request.
            throw error
        } catch (error: Exception) {
            Result.failure(error)
        }
    }
}

// Fills each null placeholder with the approval key's line.
private suspend fun finishLines(approvalAnswer: Deferred<Blocked<ApprovalKeyState>>, lines: List<CheckLine?>): List<CheckLine> =
    approvalAnswer.await().let { approval ->
        lines.map { it ?: ServerCheck.approvalLine(approval) }
    }
