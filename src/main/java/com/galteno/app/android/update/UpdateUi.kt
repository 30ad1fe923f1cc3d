/*
 * Turns the updater's state into Compose UI in two places: a modal dialog on the home screen, and
 * a block of rows on the Settings screen. Both read the updater's current work and offer, and an
 * active work state takes precedence over an offer. Buttons call the updater's methods directly.
 * Every Settings action calls fromSettings before the action itself. noteText gives both views the
 * same message for each outcome note.
 */
package com.galteno.app.android.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.galteno.app.android.Busy
import com.galteno.app.android.Heading
import com.galteno.app.android.Panel
import com.galteno.app.android.PrimaryButton
import com.galteno.app.android.R
import com.galteno.app.android.Sentence
import com.galteno.app.android.SecondaryButton
import com.galteno.app.android.SwitchRow
import com.galteno.app.android.TextAction

import java.util.Locale

/** The string resource for each update note. */
fun noteText(n: UpdateNote): Int = when (n) {
    // The when is used as an expression, so it must be exhaustive: a new UpdateNote value without
    // a branch here will not compile.
    UpdateNote.UP_TO_DATE -> R.string.update_note_up_to_date
    UpdateNote.CHECK_FAILED -> R.string.update_note_check_failed
    UpdateNote.TOO_LARGE -> R.string.update_note_too_large
    UpdateNote.DOWNLOAD_FAILED -> R.string.update_note_download_failed
    UpdateNote.DAMAGED -> R.string.update_note_damaged
    UpdateNote.NOT_THIS_APP -> R.string.update_note_not_this_app
    UpdateNote.DECLINED -> R.string.update_note_declined
    UpdateNote.REFUSED -> R.string.update_note_refused
    UpdateNote.NO_SPACE -> R.string.update_note_no_space
    UpdateNote.INSTALLED -> R.string.update_note_installed
}

/** One decimal place, for the megabyte readings in the progress lines. */
private fun mb(bytes: Long): String =
    String.format(Locale.ROOT, "%.1f", bytes / (1024.0 * 1024.0))

/** Downloaded megabytes, against the total when it is known, with a
 *  determinate bar for a positive total and an indeterminate one otherwise. */
@Composable
private fun Progress(w: Work.Downloading) {
    // The text reads "read of total" when the size is known and read-only otherwise, with each
    // figure in megabytes from mb (for example 1,572,864 bytes gives "1.5"). Locale.ROOT keeps the
    // decimal point fixed whatever the device locale.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Copying the total into a local lets the null checks below smart-cast it for each later
        // use.
        val total = w.total
        Text(
            if (total != null) stringResource(R.string.update_progress, mb(w.read), mb(total))
            else stringResource(R.string.update_progress_unknown, mb(w.read)),
            style = MaterialTheme.typography.bodyMedium,
        )
        // A total of zero would divide by zero, so it falls to the indeterminate bar like a
        // missing total.
        if (total != null && total > 0L) {
            // The lambda is remembered per work value and total, and it recomputes the fraction
            // each time it is read. For example, 3 MB read of 12 MB gives 0.25. coerceIn caps the
            // bar at full if more bytes arrive than the total announced.
            val fraction = remember(w, total) {
                { (w.read.toFloat() / total).coerceIn(0f, 1f) }
            }
            LinearProgressIndicator(progress = fraction, modifier = Modifier.fillMaxWidth())
        } else {
            // No positive total to measure against: indeterminate bar.
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * The update dialog, shown only on the home screen (`atHome`) while
 * [Updater.dialog] is set; its content follows the updater's current work.
 */
@Composable
fun UpdateDialog(u: Updater, atHome: Boolean) {
    // Composes nothing unless both flags are set, so the dialog is hidden without clearing any
    // updater state.
    if (!u.dialog || !atHome) return
    // Binding the work to w fixes one value for the whole composition and lets each branch and its
    // lambdas smart-cast it.
    when (val w = u.work) {
        is Work.Checking, is Work.Installing -> AlertDialog(
            onDismissRequest = u::closeDialog,
            confirmButton = {},
            title = { Text(stringResource(R.string.update_title)) },
            text = {
                if (w is Work.Checking) Busy(stringResource(R.string.update_checking_file))
                else Text(stringResource(R.string.update_installing))
            },
            modifier = Modifier.testTag("update-dialog"),
        )

        is Work.Downloading -> AlertDialog(
            onDismissRequest = u::closeDialog,
            confirmButton = {
                SecondaryButton(u::cancel, Modifier.testTag("update-cancel")) {
                    // Only this button calls cancel; tapping outside the dialog calls closeDialog
                    // instead.
                    Text(stringResource(R.string.update_cancel))
                }
            },
            title = { Text(stringResource(R.string.update_downloading_title)) },
            text = { Progress(w) },
            modifier = Modifier.testTag("update-dialog"),
        )

        is Work.NeedsSwitch -> AlertDialog(
            onDismissRequest = u::closeDialog,
            confirmButton = {
                PrimaryButton(u::install, Modifier.testTag("update-install")) {
                    // Here "later" maps to closeDialog, not to later as in the offer dialog below.
                    Text(stringResource(R.string.update_install))
                }
            },
            dismissButton = {
                TextAction(u::closeDialog) { Text(stringResource(R.string.update_later)) }
            },
            title = { Text(stringResource(R.string.update_title)) },
            text = { Text(stringResource(R.string.update_switch)) },
            modifier = Modifier.testTag("update-dialog"),
        )

        is Work.Ended -> AlertDialog(
            onDismissRequest = u::closeDialog,
            confirmButton = {
                TextAction(u::closeDialog) { Text(stringResource(R.string.update_ok)) }
            },
            title = { Text(stringResource(R.string.update_title)) },
            text = { Text(stringResource(noteText(w.note))) },
            modifier = Modifier.testTag("update-dialog"),
        )

        // Work.None is matched as an object. With no offer, this branch shows nothing even though
        // the dialog flag is set.
        Work.None -> {
            val offer = u.offer
            if (offer != null) {
                // Unlike the work dialogs, both dismissal and the later button call later, not
                // closeDialog.
                AlertDialog(
                    onDismissRequest = u::later,
                    confirmButton = {
                        PrimaryButton(u::install, Modifier.testTag("update-install")) {
                            Text(stringResource(R.string.update_install))
                        }
                    },
                    dismissButton = {
                        TextAction(u::later) { Text(stringResource(R.string.update_later)) }
                    },
                    title = { Text(stringResource(R.string.update_title)) },
                    text = { Text(stringResource(R.string.update_text, offer.versionName, u.runningName)) },
                    modifier = Modifier.testTag("update-dialog"),
                )
            }
        }
    }
}

/**
 * The Settings rows: the at-start switch, the current update work or offer,
 * the note of the last run, and the on-demand check.
 */
@Composable
fun UpdateRows(u: Updater) {
    // Composes rows straight into the caller's layout, so the caller decides their arrangement.
    Heading(stringResource(R.string.update_heading))
    SwitchRow(
        label = stringResource(R.string.update_at_start),
        text = stringResource(R.string.update_at_start_text),
        checked = u.atStart,
        enabled = true,
        testTag = "update-at-start",
        onCheckedChange = u::switchAtStart,
    )

    // Reading work and offer once keeps the branch choice and the note check below on the same
    // snapshot.
    val w = u.work
    val offer = u.offer
    // The first true branch wins. The offer panel therefore appears only when work is None or
    // Ended, and nothing shows here otherwise.
    when {
        w is Work.Downloading -> Panel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    stringResource(R.string.update_downloading_title),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Progress(w)
                // fromSettings runs first so the updater already knows the source of the action
                // when cancel runs; the install and check buttons below keep the same order.
                SecondaryButton({ u.fromSettings(); u.cancel() }, Modifier.testTag("update-cancel")) {
                    Text(stringResource(R.string.update_cancel))
                }
            }
        }

        // A running file check shows as busy.
        w is Work.Checking -> Busy(stringResource(R.string.update_checking_file))

        w is Work.Installing -> Sentence(stringResource(R.string.update_installing))

        w is Work.NeedsSwitch -> Panel(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Sentence(stringResource(R.string.update_switch), true)
                PrimaryButton({ u.fromSettings(); u.install() }, Modifier.testTag("update-install")) {
                    Text(stringResource(R.string.update_install))
                }
            }
        }

        // Reached only when no download, check, install or switch is under way.
        offer != null -> Panel(Modifier.fillMaxWidth()) {
            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.update_available, offer.versionName),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                PrimaryButton({ u.fromSettings(); u.install() }, Modifier.testTag("update-install")) {
                    Text(stringResource(R.string.update_install))
                }
            }
        }
    }

    // The note the last update run ended with.
    if (w is Work.Ended) {
        // Every note except INSTALLED is styled as a failure, so UP_TO_DATE from a finished run
        // also shows that way.
        Sentence(
            stringResource(noteText(w.note)),
            failure = w.note != UpdateNote.INSTALLED,
        )
    }

    // While a check runs, the busy line replaces the check button, so this screen cannot start a
    // second check.
    if (u.checking) {
        Busy(stringResource(R.string.update_checking))
    } else {
        SecondaryButton(
            { u.fromSettings(); u.checkNow() },
            Modifier.fillMaxWidth().testTag("update-check"),
        ) { Text(stringResource(R.string.update_check)) }
        // The last check's result, shown only while no offer is on screen.
        if (offer == null) {
            // The line may be null, in which case nothing is shown. Here only CHECK_FAILED is
            // styled as a failure, so UP_TO_DATE shows plainly, unlike the note of an ended run
            // above.
            u.line?.let {
                Sentence(
                    stringResource(noteText(it)),
                    failure = it == UpdateNote.CHECK_FAILED,
                )
            }
        }
    }
}
