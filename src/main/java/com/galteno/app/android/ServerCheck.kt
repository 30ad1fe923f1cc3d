package com.galteno.app.android

import com.galteno.app.core.DeviceKey
import com.galteno.app.core.EcdsaDer
import com.galteno.app.core.OpenedSession
import com.galteno.app.core.P256PublicKey
import com.galteno.app.core.PairingRecord
import com.galteno.app.core.PeekKey
import com.galteno.app.core.PhoneApi
import com.galteno.app.core.PhoneApiError
import kotlinx.coroutines.coroutineScope

/**
 * The read-only capability checks. Every blocking step runs under one absolute deadline, and a
 * blocking call that overran it folds into [Mark.NOT_CHECKED] — the app never waits past it.
 */
object ServerCheck {
    // One absolute deadline for every blocking call of a check pass.
    const val DEADLINE_MILLIS = 10_000L

    /**
     * [peek] returns the device peek key (blocking); it runs under the deadline. [approvalKey]
     * reads the device's current approval key state.
     */
    suspend fun run(
        api: PhoneApi,
        record: PairingRecord,
        serverId: String,
        deviceKey: DeviceKey,
        approvalPublic: P256PublicKey,
        peek: () -> PeekKey?,
        detailsOn: Boolean,
        wantsPush: Boolean,
        approvalKey: () -> ApprovalKeyState,
        calls: BlockingCalls,
        deadlineMillis: Long = DEADLINE_MILLIS,
        onSession: (OpenedSession) -> Unit = {},
    ): List<CheckLine> = coroutineScope {
        // Every blocking call shares the deadline and is reported against this server.
        val deadline = calls.deadlineIn(deadlineMillis)
        suspend fun <T> blocking(call: CheckCall, block: suspend () -> T): Blocked<T> =
            calls.call(serverId, call, deadline, block)

        // Evaluated in order: the approval key read finishes before any peek step starts.
        listOfNotNull(
            approvalLine(blocking(CheckCall.APPROVAL_PROBE) { approvalKey() }),
            if (!detailsOn) null else peekLine(
                read = { blocking(CheckCall.PEEK_READ) { peek() } },
                challenge = {
                    (blocking(CheckCall.SESSION_CHALLENGE) { api.sessionChallenge(record.deviceId).nonce }
                        as? Blocked.Done<ByteArray>)?.result
                },
                sign = { key, nonce -> blocking(CheckCall.PEEK_SIGN) { key.signPeek(record.tenant, record.deviceId, nonce) } },
                send = { nonce, signature ->
                    requestWithTimeout(this, calls, deadline) { api.peek(record.deviceId, nonce, signature) }
                },
            ),
        )
    }

    /**
     * Reads the peek key, fetches a nonce, signs it and sends the proof. A busy or overdue
     * blocking step means "not checked"; a missing key or a bad answer needs attention.
     */
    internal suspend fun peekLine(
        read: suspend () -> Blocked<PeekKey?>,
        challenge: suspend () -> Result<ByteArray>?,
        sign: suspend (PeekKey, ByteArray) -> Blocked<ByteArray>,
        send: suspend (ByteArray, ByteArray) -> Result<*>?,
    ): CheckLine {
        // A failed read counts as not checked, but a successful read that yields no key is
        // PEEK_NO_KEY.
        val key = when (val r = read()) {
            Blocked.Busy, Blocked.TimedOut -> return CheckLine(CheckKind.PEEK_NOT_CHECKED, Mark.NOT_CHECKED)
            is Blocked.Done -> r.result.getOrElse {
                return CheckLine(CheckKind.PEEK_NOT_CHECKED, Mark.NOT_CHECKED)
            }
        } ?: return CheckLine(CheckKind.PEEK_NO_KEY, Mark.ATTENTION)

        // A null from challenge (a busy or overdue blocking call) means not checked. An error goes
        // through peekFailure, so a refusal stays distinct.
        val nonce = (challenge() ?: return CheckLine(CheckKind.PEEK_NOT_CHECKED, Mark.NOT_CHECKED))
            .getOrElse { return peekFailure(it) }

        // Unlike the read, a signing error gives a null signature and so needs attention.
        val signature = when (val s = sign(key, nonce)) {
            Blocked.Busy, Blocked.TimedOut -> return CheckLine(CheckKind.PEEK_NOT_CHECKED, Mark.NOT_CHECKED)
            is Blocked.Done -> s.result.getOrNull()
        }
        // A signature that is not well-formed DER is never sent to the server.
        if (signature == null || !EcdsaDer.isWellFormed(signature)) {
            return CheckLine(CheckKind.PEEK_FAILED, Mark.ATTENTION)
        }

        // The send shares the deadline; a null answer, one that came too late, counts as failed.
        val answer = send(nonce, signature) ?: return CheckLine(CheckKind.PEEK_FAILED, Mark.ATTENTION)
        return answer.fold(
            onSuccess = { CheckLine(CheckKind.PEEK_OK, Mark.OK) },
            onFailure = { peekFailure(it) },
        )
    }

    /**
     * Only Unauthorized and Refused become PEEK_REFUSED; every other error, network ones included,
     * is PEEK_FAILED.
     */
    private fun peekFailure(e: Throwable): CheckLine = when (e) {
        is PhoneApiError.Unauthorized, is PhoneApiError.Refused ->
            CheckLine(CheckKind.PEEK_REFUSED, Mark.ATTENTION)
        else -> CheckLine(CheckKind.PEEK_FAILED, Mark.ATTENTION)
    }

    // An unread or unknown state is left to the approval itself.
    internal fun approvalLine(state: Blocked<ApprovalKeyState>): CheckLine =
        when ((state as? Blocked.Done<ApprovalKeyState>)?.result?.getOrNull()) {
            // Null covers a busy, overdue or failed read as well as a missing result.
            null, ApprovalKeyState.UNKNOWN ->
                CheckLine(CheckKind.APPROVAL_KEY_AT_APPROVAL, Mark.NOT_CHECKED)
            ApprovalKeyState.USABLE -> CheckLine(CheckKind.APPROVAL_KEY_OK, Mark.OK)
            ApprovalKeyState.MISSING -> CheckLine(CheckKind.APPROVAL_KEY_MISSING, Mark.ATTENTION)
            ApprovalKeyState.INVALIDATED -> CheckLine(CheckKind.APPROVAL_KEY_INVALIDATED, Mark.ATTENTION)
        }
}
