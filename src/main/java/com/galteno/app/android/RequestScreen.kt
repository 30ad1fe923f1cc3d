package com.galteno.app.android

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.galteno.app.core.CheckedStatement
import com.galteno.app.core.RequestKind
import com.galteno.app.core.StatementCheck
import org.jetbrains.compose.resources.stringResource

/**
 * One request: its server, then per state the number to type, the statement to approve or decline,
 * or the outcome. Approving hands back the very statement shown, which the controller compares by
 * identity.
 */
@Composable
fun RequestScreen(
    s: Screen.Request,
    now: Long,
    onApprove: (CheckedStatement) -> Unit,
    onAskDecline: () -> Unit,
    onDecline: () -> Unit,
    onCancelDecline: () -> Unit,
    onOpenAgain: () -> Unit,
    onBack: () -> Unit,
    onDigits: (String) -> Unit,
    onSendNumber: () -> Unit,
    onAnswer: (String) -> Unit,
) {
    val words = KindWords.of(s.kind)
    val ended = s.ended(now)
    Page(stringResource(words.title), onBack) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ServerDot(s.server.colour)
            Spacer(Modifier.width(8.dp))
            Heading(s.server.drawn())
        }
        if (s.kind == RequestKind.SENT) Sentence(stringResource(Res.string.kind_sent, s.sentKind), muted = true)
        s.notice?.let { Box(Modifier.testTag(Tags.NOTICE)) { Sentence(stringResource(Texts.of(it))) } }
        s.summary.forEach { Sentence(it, muted = true) }
        // The request's own end, unless the statement's time below already is that end.
        val st = s.state
        val open = st is RequestState.Loading || st is RequestState.AskNumber || st is RequestState.Failed || st is RequestState.Refused ||
            (st is RequestState.Showing && !st.untilIsTheEnd)
        if (s.deadline != Long.MAX_VALUE && !ended && open) {
            Sentence(stringResource(Res.string.time_left, left(s.deadline - now)), muted = true)
        }
        when (st) {
            RequestState.Loading -> Busy(stringResource(Res.string.request_loading))
            is RequestState.AskNumber -> {
                Sentence(stringResource(Res.string.signin_type_number))
                OutlinedTextField(
                    s.digits,
                    onDigits,
                    Modifier.fillMaxWidth().testTag(Tags.DIGITS),
                    enabled = !s.busy,
                    label = { Text(stringResource(Res.string.signin_number_field)) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                if (st.wrong) Sentence(stringResource(Res.string.signin_wrong_number), failure = true)
                if (s.busy) Busy(stringResource(Res.string.signin_checking))
                else PrimaryButton(onSendNumber, Modifier.fillMaxWidth().testTag(Tags.SEND_NUMBER), enabled = StatementCheck.isMatch(s.digits)) {
                    Text(stringResource(Res.string.signin_continue))
                }
            }
            is RequestState.Showing -> {
                Sentence(stringResource(words.read))
                Panel(Modifier.fillMaxWidth()) {
                    Column(Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(16.dp).testTag(Tags.STATEMENT_SCROLL)) {
                        st.statement.shownLines.forEach {
                            Text(it, Modifier.testTag(Tags.STATEMENT_LINE), style = MaterialTheme.typography.bodyLarge)
                        }
                        Box(Modifier.size(1.dp).testTag(Tags.STATEMENT_END))
                    }
                }
                Sentence(stringResource(words.scroll), muted = true)
                if (!ended) Sentence(stringResource(words.within, left(st.until - now)))
            }
            RequestState.Approved -> Sentence(stringResource(words.done))
            RequestState.Declined -> Sentence(stringResource(words.declined))
            is RequestState.Failed -> {
                Sentence(stringResource(Texts.of(st.why)), failure = true)
                SecondaryButton(onOpenAgain, Modifier.fillMaxWidth()) { Text(stringResource(Res.string.request_open_again)) }
            }
            is RequestState.Refused -> {
                Sentence(stringResource(Res.string.request_not_verified), failure = true)
                Sentence(stringResource(Texts.of(st.why)))
            }
        }
        val showing = st as? RequestState.Showing
        val over = ended || (showing != null && s.kind != RequestKind.ACTION && now >= showing.until)
        if (over) {
            // Ended action requests and sign-ins past their time have their own words.
            if (s.kind == RequestKind.ACTION) {
                Heading(stringResource(Res.string.request_end))
                Sentence(stringResource(Res.string.request_expired), muted = true)
            } else Sentence(stringResource(Res.string.signin_over), muted = true)
        } else {
            // The answer can be chosen while the statement shows, or again after a refusal or failure.
            if (s.kind == RequestKind.ACTION && s.answers.size > 1 && (showing != null || st is RequestState.Refused || st is RequestState.Failed)) {
                Heading(stringResource(Res.string.request_answer))
                SettingsGroup {
                    s.answers.forEach { a ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .selectable(s.answer == a, enabled = !s.busy, role = Role.RadioButton) { onAnswer(a) }
                                .padding(horizontal = 16.dp, vertical = 10.dp)
                                .testTag(Tags.ANSWER + a),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            RadioButton(selected = s.answer == a, onClick = null)
                            Spacer(Modifier.width(12.dp))
                            Text(stringResource(Texts.ofAnswer(a)), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
            if (s.kind == RequestKind.ACTION) Texts.ofNote(s.answersNote)?.let {
                Box(Modifier.testTag(Tags.ANSWERS_NOTE)) { Sentence(stringResource(it), muted = true) }
            }
            if (showing != null) {
                if (s.busy) Busy(stringResource(Res.string.request_signing))
                else PrimaryButton({ onApprove(showing.statement) }, Modifier.fillMaxWidth().testTag(Tags.APPROVE)) {
                    Text(stringResource(words.confirm))
                }
            }
            // Decline is offered until the request is answered either way.
            if (st !is RequestState.Approved && st !is RequestState.Declined && !s.confirmDecline) {
                SecondaryButton(onAskDecline, Modifier.fillMaxWidth().testTag(Tags.DECLINE), enabled = !s.busy) {
                    Text(stringResource(words.decline))
                }
            }
        }
        TextAction(onBack) { Text(stringResource(Res.string.request_back_to_list)) }
    }
    if (s.confirmDecline) {
        AlertDialog(
            onDismissRequest = onCancelDecline,
            confirmButton = {
                TextButton(onDecline, Modifier.testTag(Tags.DECLINE)) { Text(stringResource(words.decline)) }
            },
            dismissButton = { TextButton(onCancelDecline) { Text(stringResource(Res.string.request_keep)) } },
            title = { Text(stringResource(words.declineTitle)) },
            text = { Text(stringResource(words.declineText)) },
        )
    }
}

/** The time left as minutes and two-digit seconds, e.g. "4:05". */
private fun left(millis: Long): String = Texts.minutesSeconds(millis).let { (m, sec) -> "$m:" + "$sec".padStart(2, '0') }
