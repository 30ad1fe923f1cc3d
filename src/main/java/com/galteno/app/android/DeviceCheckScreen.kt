/*
 * Draws the device check screen from a DeviceCheckState and reports back only through the onRun
 * callback; it keeps no state of its own. The top-level composable shows fixed explanation text
 * and then branches on the state. In the Done state, Results lays out the CheckResult as a verdict
 * panel followed by titled sections. Each section is a stack of Line rows, and every Line may
 * carry a coloured tick or cross. KeyLines chooses which rows to show for each key outcome, and
 * fingerprintLines splits the fingerprint into monospace lines of eight groups.
 */
package com.galteno.app.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// The device check screen: an explanation of the check, then either a button to start it, a
// progress row while it runs, or the full result with a button to run it again.
//
// @param state The check so far; Ready/Running have no result yet, Done carries the CheckResult.
// @param onRun Invoked by the button the Ready and Done states offer: start the check, or run it
// again
@Composable
fun DeviceCheckScreen(
    state: DeviceCheckState,
    onRun: () -> Unit,
) {
    // safeDrawingPadding comes before verticalScroll, so the scrolling area stays clear of the
    // system bars. The 20dp padding comes after it, so the padding sits inside the scrolled
    // content and scrolls along with it.
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "GalteNo - Device check",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            "This test build checks whether this phone can hold the two keys the GalteNo app will " +
                "use to approve calls. It makes both keys in the phone's secure hardware, signs " +
                "a test message with each, and checks the signatures. Nothing leaves the phone: " +
                "this build has no network access.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            "The approval key asks for your fingerprint or face (a strong biometric) every time it " +
                "signs; your PIN or pattern does not count. The device key only needs the phone to " +
                "be unlocked.",
            style = MaterialTheme.typography.bodyMedium,
        )

        // Ready and Running are matched as plain values, while Done is matched by type because it
        // carries the result. Running offers no button, so onRun cannot be fired again while a
        // check is in progress.
        when (state) {
            DeviceCheckState.Ready ->
                PrimaryButton(onRun) { Text("Check this phone") }

            DeviceCheckState.Running ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The spinner is sized to a fixed 24dp square, which keeps it in proportion
                    // with the one-line message beside it.
                    CircularProgressIndicator(Modifier.width(24.dp).height(24.dp))
                    Spacer(Modifier.width(12.dp))
                    Text("Checking... confirm the biometric prompt when it appears.")
                }

            is DeviceCheckState.Done -> {
                Results(state.result)
                PrimaryButton(onRun) { Text("Check again") }
            }
        }
    }
}

@Composable
private fun Results(r: CheckResult) {
    // The verdict always comes first, and the sections follow in a fixed order: phone, device key,
    // approval key, fingerprint.
    Verdict(r)

    Section("This phone") {
        Line(r.androidVersion)
        // This row passes no ok value, so a missing StrongBox is reported as a fact and is not
        // marked as a failure.
        Line("StrongBox (a separate security chip): " + if (r.strongBoxPresent) "present" else "not present (the TEE is used)")
        // takeIf returns null when the biometric state is UNKNOWN, and Line then draws no mark at
        // all. In every other state the tick or cross follows biometric.ready.
        Line(
            "Strong biometric: " + r.biometric.words,
            r.biometric.ready.takeIf { r.biometric != BiometricState.UNKNOWN },
        )
    }

    Section("Device key (opens a session; needs an unlocked phone)") {
        KeyLines(r.device, approval = false)
    }
    Section("Approval key (signs an approval; needs a strong biometric every time)") {
        KeyLines(r.approval, approval = true)
    }

    Section("Fingerprint for the sample organisation \"example-tenant\"") {
        // The fingerprint is copied into a local so that the null check below also holds inside
        // the Text call.
        val fp = r.fingerprint
        if (fp != null) {
            // Wrapping the text in SelectionContainer lets the user select and copy the
            // fingerprint.
            SelectionContainer {
                Text(
                    fingerprintLines(fp),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            Line(
                "When you pair this phone, the website shows a fingerprint like this one to compare " +
                    "with the phone's.",
            )
        } else {
            Line("Not shown: it needs both keys.")
        }
    }

    Text(
        "A screenshot of this screen tells the developers everything they need to know about this phone.",
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun Verdict(r: CheckResult) {
    Panel(Modifier.fillMaxWidth()) {
        // The wording and the colour are both chosen from the single r.ready flag, so they always
        // agree.
        Text(
            if (r.ready) {
                "This phone is ready for the GalteNo app."
            } else {
                "This phone is not ready for the GalteNo app yet - see below."
            },
            color = if (r.ready) AppColors.ok else AppColors.bad,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(16.dp),
        )
    }
}

// What one key's hardware reported, printed field by field.
//
// @param outcome How the key was made: Made with its report and whether the test signature
// verified, or Failed with a sentence saying why
// @param approval Whether this is the approval key, which shows its authentication details
@Composable
private fun KeyLines(
    outcome: KeyOutcome,
    approval: Boolean,
) {
    when (outcome) {
        is KeyOutcome.Failed -> Line(outcome.sentence, ok = false)
        is KeyOutcome.Made -> {
            val report = outcome.report
            // The mark for the security level comes from the level's own good flag, not from a
            // check made on this screen.
            Line("Kept in: " + report.securityLevel.words, report.securityLevel.good)
            if (approval) {
                Line("Needs the person: " + yes(report.userAuthenticationRequired), report.userAuthenticationRequired)
                Line(
                    "Accepts: " +
                        when (report.strongBiometricOnly) {
                            true -> "a strong biometric only"
                            false -> "more than a strong biometric"
                            null -> "a biometric (Android before 11 reports no type)"
                        },
                    report.strongBiometricOnly != false,
                )
                Line("For every signature: " + yes(report.everyUse), report.everyUse)
                Line(
                    "Unusable once a new fingerprint or face is added: " + yes(report.invalidatedByBiometricEnrollment),
                    report.invalidatedByBiometricEnrollment,
                )
                // Hardware enforcement is printed as yes or no with no mark, so neither answer is
                // shown as a pass or a fail.
                Line("Enforced by the secure hardware: " + yes(report.authenticationEnforcedByHardware))
            } else {
                // For the device key the only report fields shown are the security level and the
                // signature check. This line states what was requested when the key was made, not
                // something the report confirms.
                Line("Needs an unlocked phone: asked for (Android does not report it back)")
            }
            Line(
                "Test signature verified with the public key: " + yes(outcome.signatureVerified),
                outcome.signatureVerified,
            )
        }
    }
}

// The fingerprint laid out for the screen: its ":"-separated groups, eight groups per line.
//
// @param fingerprint The ":"-separated fingerprint string
// @return groups separated by ":", lines of eight groups separated by "\n"
fun fingerprintLines(fingerprint: String): String =
    fingerprint.split(':').chunked(8).joinToString("\n") { it.joinToString(":") }

/**
 * This gives only the word. The mark beside it comes separately from Line's ok argument, which is
 * why a row can say "no" without any cross.
 */
private fun yes(b: Boolean): String = if (b) "yes" else "no"

@Composable
private fun Section(
    title: String,
    content: @Composable () -> Unit,
) {
    // Rows inside a section are spaced 4dp apart, tighter than the screen's 12dp, so each section
    // reads as one group under its title.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            title,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        // The caller's rows run inside this Column, so they stack below the title.
        content()
    }
}

@Composable
private fun Line(
    text: String,
    ok: Boolean? = null,
) {
    // Top alignment keeps the mark level with the first line of the text when long text wraps.
    Row(verticalAlignment = Alignment.Top) {
        // A null ok marks a purely informational row, and no symbol is drawn for it.
        if (ok != null) {
            Text(
                if (ok) "✓ " else "✗ ",
                color = if (ok) AppColors.ok else AppColors.bad,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(text, style = MaterialTheme.typography.bodyMedium)
    }
}
