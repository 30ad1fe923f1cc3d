package com.galteno.app.android

import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.ApprovalFlow
import com.galteno.app.core.Clock
import com.galteno.app.core.Deadlines
import com.galteno.app.core.RequestKind
import com.galteno.app.core.StatementCheck
import com.galteno.app.core.WaitingList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Drives the request screen for paired servers. Every coroutine re-reads `screen` after suspending
 * and writes only while it still shows the same server and request.
 */
class AppController(
    private val scope: CoroutineScope,
    internal val clock: Clock,
    private val list: ServerList,
) {

    /**
     * At most one approval coroutine runs at a time. Each entry point cancels this before
     * launching, so a stale job cannot overwrite a newer screen.
     */
    private var job: Job? = null

    // ——— open + retry an approval ————————————————————————————————

    private fun openSent(s: PairedServer, requestId: String, sentKind: String, deadline: Long) {
        homeHidden()
        screen = Screen.Request(
            server = tagOf(s),
            requestId = requestId,
            state = RequestState.Loading,
            kind = RequestKind.SENT,
            sentKind = sentKind,
            deadline = deadline,
        )
        job?.cancel()
        job = scope.launch {
            try {
                when (val deliver = s.deliverState(requestId)) {
                    is SentState.Polling -> {
                        // The screen may have moved on while deliverState suspended, so it is
                        // checked again before writing.
                        val live = screen as? Screen.Request ?: return@launch
                        if (!live.isOf(s.id, requestId)) return@launch
                        screen = live.copy(state = RequestState.Loading, deadline = deliver.deadlineMs)
                        runSentWait(s, requestId, sentKind, deliver.deadlineMs)
                    }
                    is SentState.Done -> {
                        s.approvals.forget(requestId)
                        setScreen(s, requestId) { copy(
                            state = RequestState.Done(deliver.title, deliver.success),
                            deadline = 0, expiresAt = "",
                        ) }
                    }
                    SentState.Untouched -> {
                        s.approvals.forget(requestId)
                        val away = screen as? Screen.Request ?: return@launch
                        if (!away.isOf(s.id, requestId)) return@launch
                        screen = away.copy(
                            state = RequestState.Working,
                            deadline = 0,
                            expiresAt = "",
                            pendingConfirm = false,
                        )
                        // Marks `s` open on a new ServerList built from `list.servers`, not on
                        // `list` itself.
                        offerPair(ServerList(list.servers).apply { markOpen(s.id) })
                    }
                }
            } finally {
                // Runs on success, early return and cancellation alike, so the pin is always
                // released.
                pinKeeper.release()
            }
        }
    }

    private fun openSwitch(s: PairedServer, requestId: String, deadline: Long) {
        homeHidden()
        screen = Screen.Request(
            server = tagOf(s),
            requestId = requestId,
            state = RequestState.Loading,
            kind = RequestKind.SIGNIN_SWITCH,
            deadline = deadline,
        )
        job?.cancel()
        job = scope.launch {
            try {
                val swLive = screen as? Screen.Request ?: return@launch
                if (!swLive.isOf(s.id, requestId)) return@launch
                // A switch with under three seconds left is treated as gone. For example,
                // now=10_000 and deadline=12_500 fails here.
                if (deadline <= clock.nowMillis() + 3_000L) {
                    setScreen(s, requestId) { copy(
                        state = RequestState.Failed(ApprovalFailure.NOT_WAITING),
                        deadline = 0, expiresAt = "",
                    ) }
                    return@launch
                }
                // The listing counts as current only while `screen` still equals the snapshot
                // taken above; any change to the screen ends it.
                when (val r = s.list(isCurrent = { screen == swLive })) {
                    is WaitingList.Gone -> {
                        val now = screen as? Screen.Request
                        if (now != null && now.isOf(s.id, requestId)) {
                            screen = now.copy(state = RequestState.Failed(ApprovalFailure.NOT_WAITING), deadline = 0, expiresAt = "")
                        }
                    }
                    else -> runSwitch(s, requestId, deadline)
                }
            } finally {
                pinKeeper.release()
            }
        }
    }

    /** "Open this again" on the waiting screen: an ACTION reopens through [openRequest]
     *  with the answers on screen, a SIGN-IN goes back to asking for the number, and
     *  SIGN-IN switches and SENT requests are opened again. */
    fun openAgain() {
        val r = screen as? Screen.Request ?: return
        val s = server(r.server.id) ?: return
        when (r.kind) {
            RequestKind.ACTION ->
                openRequest(s.id, r.requestId, r.answers, r.answer, deadline = r.deadline, answersNote = r.answersNote)
            RequestKind.SIGNIN -> {
                // The pending approval is dismissed before asking for the number again.
                s.approvals.dismiss()
                screen = r.copy(state = RequestState.AskNumber(), busy = false, digits = "")
            }
            RequestKind.SIGNIN_SWITCH -> openSwitch(s, r.requestId, r.deadline)
            RequestKind.SENT -> openSent(s, r.requestId, r.sentKind, r.deadline)
            RequestKind.UNKNOWN -> {}
        }
    }

    fun typeDigits(text: String) {
        val r = screen as? Screen.Request ?: return
        val ask = r.state as? RequestState.AskNumber ?: return
        if (r.busy) return
        // Keeps only ASCII digits, at most three. For example, "4a52 7" becomes "452".
        screen = r.copy(state = ask.copy(false), digits = text.filter { it in '0'..'9' }.take(3))
    }

    /** Sends the typed digits of a sign-in once they pass [StatementCheck]. */
    fun sendNumber() {
        val r = screen as? Screen.Request ?: return
        val s = server(r.server.id) ?: return
        if (r.kind != RequestKind.SIGNIN || r.state !is RequestState.AskNumber || r.busy) return
        if (!StatementCheck.isMatch(r.digits)) return
        val number = r.digits
        // Setting busy before launching makes typeDigits and repeat sendNumber calls no-ops while
        // the send is in flight.
        screen = r.copy(busy = true, digits = "")
        job?.cancel()
        job = scope.launch {
            when (val acted = s.approvals.sendNumber(r.requestId, number)) {
                SignInNumber.Sent, SignInNumber.NotWaiting ->
                    setScreen(s, r.requestId) { copy(signInOutcome = null) }
                // A rejected number leaves the screen as it is.
                SignInNumber.Rejected -> {}
                SignInNumber.Failed -> Unit // card stays open
            }
        }
    }

    /**
     * The default deadline of Long.MAX_VALUE means the request never times out here.
     */
    fun openRequest(
        serverId: String,
        requestId: String,
        answers: List<String> = listOf("once"),
        answer: String = "once",
        notice: QuickNote? = null,
        deadline: Long = Long.MAX_VALUE,
        answersNote: String? = null,
    ) {
        val s = server(serverId) ?: return
        homeHidden()
        screen = Screen.Request(tagOf(s), requestId, RequestState.Loading,
            deadline = deadline, notice = notice)
        job?.cancel()
        job = scope.launch {
            val shown = offeredAnswers(s, answers)
            // Anything off the offered set collapses to "once".
            val fixed = if (answer in shown) answer else "once"
            val st = s.approvals.open(requestId, fixed, deadline)
            val now = screen as? Screen.Request
            if (now == null || !now.isOf(s.id, requestId)) return@launch
            // The screen is rebuilt from the arguments rather than copied from `now`, so fields
            // such as busy or pendingConfirm start fresh.
            screen = Screen.Request(tagOf(s), requestId, RequestState.Loading, deadline = deadline,
                answers = shown, answer = fixed, answersNote = answersNote, notice = notice).after(st)
            // This must run after the screen is set, because it reads the screen that was just
            // written.
            chooseAgainIf(s, requestId, st)
        }
    }

    private fun choosesAgain(st: ApprovalFlow.State): Boolean =
        (st as? ApprovalFlow.State.Failed)?.why == ApprovalFailure.CHOOSE_AGAIN

    internal fun Screen.Request.after(st: ApprovalFlow.State, busy: Boolean = false): Screen.Request {
        val landed = copy(state = requestStateOf(st), busy = busy)
        val over = (st as? ApprovalFlow.State.Failed)?.why == ApprovalFailure.NOT_WAITING
        return if (choosesAgain(st) || over) {
            // A failure that asks to choose again, or a request no longer
            // waiting, offers no answers.
            landed.copy(answers = emptyList(), answer = "")
        } else landed
    }

    /** When [st] asks to choose again, re-reads the waiting list and hands the same
     *  ACTION request back with freshly offered answers and its new deadline. No list,
     *  a list without the entry, or an entry about to expire ends in `not_waiting`. */
    internal suspend fun chooseAgainIf(s: PairedServer, requestId: String, st: ApprovalFlow.State) {
        if (!choosesAgain(st)) return
        val listed = s.list()
        val now = screen as? Screen.Request ?: return
        if (!now.isOf(s.id, requestId)) return
        val moved = (listed as? WaitingList.Loaded)?.requests
            ?.firstOrNull { it.id == requestId && it.kind == RequestKind.ACTION }
        // The deadline is recomputed from the listed expiry against the current time.
        val freshDeadline = moved?.let { Deadlines.of(RequestKind.ACTION, it.expiresAt, clock.nowMillis()) }
        // An entry expiring within three seconds counts as no longer waiting.
        if (moved == null || freshDeadline == null || clock.nowMillis() >= freshDeadline - 3_000L) {
            screen = now.copy(state = RequestState.Failed(ApprovalFailure.NOT_WAITING), busy = false,
                pendingConfirm = false)
            return
        }
        val answers = moved.answers
        val shown = offeredAnswers(s, answers)
        // `list()` may have suspended; check the screen again before the final write.
        val again = screen as? Screen.Request ?: return
        if (!again.isOf(s.id, requestId)) return
        // The answer is cleared so the user must pick from the freshly offered set.
        screen = again.copy(busy = false, pendingConfirm = false, deadline = freshDeadline,
            answers = shown, answer = "", answersNote = moved.answersNote)
    }

}
