package com.galteno.app.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.galteno.app.core.PairingFailure
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/** [text] in a panel, in the bad colour when [failure]. */
@Composable
private fun PairingNotice(text: String, failure: Boolean = true) {
    Panel(Modifier.fillMaxWidth().testTag(Tags.NOTICE)) {
        Box(Modifier.padding(16.dp)) { Sentence(text, failure = failure) }
    }
}

/** The fingerprint to compare, in groups, monospace and selectable. */
@Composable
private fun PairingFingerprint(fingerprint: String) {
    SelectionContainer {
        Text(
            fingerprintLines(fingerprint),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.testTag(Tags.FINGERPRINT),
        )
    }
}

/** Milliseconds left as "m:ss", rounded up; none left reads "0:00". */
private fun pairingClock(millis: Long): String =
    Texts.minutesSeconds(millis).let { (m, s) -> String.format(Locale.ROOT, "%d:%02d", m, s) }

/** Cancels the pairing going on and, when a server is paired already, goes to the list. */
@Composable
private fun PairingCancel(onCancel: () -> Unit, onHome: (() -> Unit)?, cancel: String) {
    SecondaryButton(onCancel, Modifier.fillMaxWidth().testTag(Tags.CANCEL_PAIRING)) { Text(cancel) }
    onHome?.let {
        TextAction(it, Modifier.testTag("to-home")) { Text(stringResource(Res.string.request_back_to_list)) }
    }
}

/**
 * The first page: scan a code or type a link. [failure] tells why the last attempt stopped; a held
 * organisation shows [heldUntil], and a pairing going on can be reopened. [onSettings] is null
 * until a server is paired.
 */
@Composable
fun StartScreen(
    failure: PairingFailure?,
    onScan: () -> Unit,
    onManual: () -> Unit,
    onSettings: (() -> Unit)?,
    heldUntil: String?,
    onOpenPairing: () -> Unit,
) {
    Page(stringResource(Res.string.start_title), null) {
        Sentence(stringResource(Res.string.start_text), muted = true)
        failure?.let { f ->
            PairingNotice(
                when {
                    f != PairingFailure.HELD -> stringResource(Texts.of(f))
                    heldUntil != null -> stringResource(Res.string.pairing_held, heldUntil)
                    else -> stringResource(Res.string.pairing_held_no_time)
                },
            )
            if (f == PairingFailure.GOING_ON) {
                PrimaryButton(onOpenPairing, Modifier.fillMaxWidth().testTag(Tags.OPEN_PAIRING)) {
                    Text(stringResource(Res.string.start_open_pairing))
                }
            }
        }
        PrimaryButton(onScan, Modifier.fillMaxWidth().testTag("start-scan")) { Text(stringResource(Res.string.start_scan)) }
        SecondaryButton(onManual, Modifier.fillMaxWidth().testTag("start-manual")) { Text(stringResource(Res.string.start_manual)) }
        onSettings?.let {
            TextAction(it, Modifier.testTag("start-settings")) { Text(stringResource(Res.string.home_settings)) }
        }
    }
}

/**
 * The camera page: [preview] while the camera is allowed, otherwise why it is needed, that it was
 * refused (with [onAllow] to ask again) or that it failed. [notACode] says the last code read was
 * not a pairing code.
 */
@Composable
fun ScanScreen(
    access: CameraAccess,
    notACode: Boolean,
    onAllow: () -> Unit,
    onManual: () -> Unit,
    onBack: () -> Unit,
    preview: @Composable () -> Unit,
) {
    Page(stringResource(Res.string.scan_title), onBack) {
        when (access) {
            CameraAccess.GRANTED -> {
                Sentence(stringResource(Res.string.scan_point), muted = true)
                Box(Modifier.fillMaxWidth().aspectRatio(1f).testTag("scan-preview")) { preview() }
            }
            CameraAccess.ASKING -> Sentence(stringResource(Res.string.scan_why_camera), muted = true)
            CameraAccess.DENIED -> {
                Sentence(stringResource(Res.string.scan_denied), failure = true)
                PrimaryButton(onAllow, Modifier.fillMaxWidth().testTag("scan-allow")) { Text(stringResource(Res.string.scan_allow)) }
            }
            CameraAccess.FAILED -> Sentence(stringResource(Res.string.scan_camera_failed), failure = true)
        }
        if (notACode) PairingNotice(stringResource(Res.string.scan_not_a_code))
        SecondaryButton(onManual, Modifier.fillMaxWidth().testTag("start-manual")) { Text(stringResource(Res.string.start_manual)) }
    }
}

/** Typing or pasting the pairing link; [notACode] says the last one was not a pairing code. */
@Composable
fun ManualScreen(
    text: String,
    notACode: Boolean,
    onText: (String) -> Unit,
    onUse: () -> Unit,
    onBack: () -> Unit,
) {
    Page(stringResource(Res.string.manual_title), onBack) {
        Sentence(stringResource(Res.string.manual_text), muted = true)
        OutlinedTextField(
            text,
            onText,
            Modifier.fillMaxWidth().testTag("manual-field"),
            label = { Text(stringResource(Res.string.manual_field)) },
        )
        if (notACode) Sentence(stringResource(Texts.of(PairingFailure.NOT_A_CODE)), failure = true)
        PrimaryButton(onUse, Modifier.fillMaxWidth().testTag("manual-use")) { Text(stringResource(Res.string.manual_use)) }
    }
}

/** The server a code points at, and the name this phone will go by there; pairing starts here. */
@Composable
fun ConfirmHostScreen(
    s: Screen.ConfirmHost,
    onName: (String) -> Unit,
    onPair: () -> Unit,
    onBack: () -> Unit,
) {
    Page(stringResource(Res.string.confirm_title), null) {
        Sentence(stringResource(Res.string.confirm_text, s.host))
        Sentence(stringResource(Res.string.confirm_org, s.org), muted = true)
        OutlinedTextField(
            s.name,
            onName,
            Modifier.fillMaxWidth().testTag("confirm-name"),
            enabled = !s.busy,
            label = { Text(stringResource(Res.string.confirm_name)) },
            isError = s.nameRefused,
            singleLine = true,
        )
        if (s.nameRefused) Sentence(stringResource(Texts.of(PairingFailure.BAD_NAME)), failure = true)
        // While the pairing is being made there is no way back: the busy line stands in for both buttons.
        if (s.busy) {
            Busy(stringResource(Res.string.confirm_busy))
        } else {
            PrimaryButton(onPair, Modifier.fillMaxWidth().testTag("confirm-pair")) { Text(stringResource(Res.string.confirm_pair)) }
            SecondaryButton(onBack, Modifier.fillMaxWidth().testTag("confirm-cancel")) { Text(stringResource(Res.string.cancel)) }
        }
    }
}

/**
 * Waiting for the website: the fingerprint to compare and the time left; once [Screen.Waiting.overdue],
 * the server can be asked again.
 */
@Composable
fun WaitingScreen(
    s: Screen.Waiting,
    now: Long,
    onCancel: () -> Unit,
    onHome: (() -> Unit)?,
    onAskAgain: () -> Unit,
) {
    Page(stringResource(Res.string.waiting_title), null) {
        Sentence(stringResource(Res.string.waiting_text))
        Sentence(stringResource(Res.string.waiting_server, s.host), muted = true)
        Sentence(stringResource(Res.string.waiting_phone, s.name), muted = true)
        Panel(Modifier.fillMaxWidth()) { Box(Modifier.padding(16.dp)) { PairingFingerprint(s.fingerprint) } }
        Sentence(stringResource(Res.string.waiting_left, pairingClock(s.until - now)), muted = true)
        if (s.unreached) PairingNotice(stringResource(Res.string.waiting_unreached))
        if (s.overdue) {
            PairingNotice(stringResource(Res.string.waiting_overdue), failure = false)
            PrimaryButton(onAskAgain, Modifier.fillMaxWidth().testTag(Tags.ASK_AGAIN)) {
                Text(stringResource(Res.string.waiting_ask_again))
            }
        }
        // Once overdue, what cancelling does is forget the pairing this phone holds.
        PairingCancel(onCancel, onHome, stringResource(if (s.overdue) Res.string.waiting_forget else Res.string.waiting_cancel))
    }
}

/** The word the server mailed, typed in to prove the server; checked with [onCheck]. */
@Composable
fun WordScreen(
    s: Screen.Word,
    now: Long,
    onWord: (String) -> Unit,
    onCheck: () -> Unit,
    onCancel: () -> Unit,
    onHome: (() -> Unit)?,
) {
    Page(stringResource(Res.string.word_title), null) {
        Sentence(stringResource(Res.string.word_sent, s.to))
        Sentence(stringResource(Res.string.word_only_here), muted = true)
        OutlinedTextField(
            s.entered,
            onWord,
            Modifier.fillMaxWidth().testTag(Tags.WORD_FIELD),
            readOnly = s.checking,
            label = { Text(stringResource(Res.string.word_field)) },
            isError = s.wrong,
            singleLine = true,
        )
        if (s.wrong) Sentence(stringResource(Res.string.word_wrong), failure = true)
        if (s.unreached) Sentence(stringResource(Res.string.waiting_unreached), failure = true)
        if (s.notKept) Sentence(stringResource(Res.string.pairing_not_kept), failure = true)
        Sentence(stringResource(Res.string.time_left, pairingClock(s.until - now)), muted = true)
        if (s.checking) {
            Busy(stringResource(Res.string.word_checking))
        } else {
            PrimaryButton(onCheck, Modifier.fillMaxWidth().testTag(Tags.CHECK_WORD)) { Text(stringResource(Res.string.word_check)) }
        }
        Sentence(stringResource(Res.string.word_no_mail), muted = true)
        PairingCancel(onCancel, onHome, stringResource(Res.string.waiting_cancel))
    }
}

/** The server mails no word: pairing goes on only without that proof, marked as such. */
@Composable
fun NoMailCheckScreen(
    s: Screen.NoMailCheck,
    onWithout: () -> Unit,
    onCancel: () -> Unit,
    onHome: (() -> Unit)?,
) {
    Page(stringResource(Res.string.no_mail_title), null) {
        Sentence(stringResource(Res.string.no_mail_text, s.host))
        Sentence(stringResource(Res.string.no_mail_mark), muted = true)
        PrimaryButton(onWithout, Modifier.fillMaxWidth().testTag(Tags.WITHOUT_MAIL)) { Text(stringResource(Res.string.no_mail_without)) }
        PairingCancel(onCancel, onHome, stringResource(Res.string.waiting_cancel))
    }
}

/**
 * The pairing is made: who and which phone, the fingerprint, a failed first session, the ask to
 * allow notifications and the server's details offer.
 */
@Composable
fun PairedScreen(
    s: Screen.Paired,
    notificationsOff: Boolean,
    onAllowNotifications: () -> Unit,
    onContinue: () -> Unit,
    onDetails: (Boolean) -> Unit,
) {
    Page(stringResource(Res.string.paired_title), null) {
        s.person?.let { Sentence(stringResource(Res.string.paired_person, it)) }
        Sentence(stringResource(Res.string.paired_phone, s.phoneName), muted = true)
        PairingFingerprint(s.fingerprint)
        s.session?.let { PairingNotice(stringResource(Texts.of(it))) }
        if (notificationsOff) {
            Panel(Modifier.fillMaxWidth().testTag(Tags.NOTIFICATIONS_OFF)) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Sentence(stringResource(Res.string.paired_notifications_why))
                    SecondaryButton(onAllowNotifications, Modifier.testTag(Tags.ALLOW_NOTIFICATIONS)) {
                        Text(stringResource(Res.string.paired_notifications_allow))
                    }
                }
            }
        }
        when (s.offer) {
            DetailsOffer.NONE -> {}
            DetailsOffer.ASK -> Panel(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Heading(stringResource(Res.string.paired_details_question))
                    Sentence(stringResource(Res.string.paired_details_text), muted = true)
                    PrimaryButton({ onDetails(true) }, Modifier.testTag(Tags.OFFER_YES)) { Text(stringResource(Res.string.paired_details_yes)) }
                    SecondaryButton({ onDetails(false) }, Modifier.testTag(Tags.OFFER_NO)) { Text(stringResource(Res.string.paired_details_no)) }
                }
            }
            DetailsOffer.BUSY -> Busy(stringResource(Res.string.details_busy))
            DetailsOffer.DONE -> s.note?.let { Sentence(stringResource(Texts.of(it)), muted = true) }
        }
        PrimaryButton(onContinue, Modifier.fillMaxWidth().testTag("paired-continue")) { Text(stringResource(Res.string.paired_continue)) }
    }
}
