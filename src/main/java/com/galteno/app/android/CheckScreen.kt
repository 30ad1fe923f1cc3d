/*
 * Builds two settings pages: one for choosing an appearance and one for showing check results for
 * each server and for the phone. CheckScreen goes through s.state.servers in order and gives each
 * card a heading row and a CheckGroup, then shows the phone's group. CheckGroup shows a busy
 * indicator while its list is null, and otherwise one CheckLineRow per line with dividers between
 * them. Each row pairs a MarkDot with wording from CheckTexts and, when the line carries a fix, a
 * button that hands that fix back through onFix. Neither page holds state of its own: each reads
 * its screen object and reports taps through callbacks.
 */
package com.galteno.app.android

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

/**
 * The appearance page: one radio row per `Appearance`.
 */
@Composable
fun AppearanceScreen(
    s: Screen.AppearancePage,
    onChoose: (Appearance) -> Unit,
    onBack: () -> Unit,
) {
    Page(stringResource(Res.string.settings_appearance), onBack) {
        Sentence(stringResource(Res.string.appearance_text), muted = true)
        SettingsGroup {
            // Entries appear in Appearance's declaration order, and a divider goes before every
            // row except the first, so three entries give two dividers.
            Appearance.entries.forEachIndexed { index, look ->
                if (index > 0) SettingsDivider()
                // The whole row is the tap target, with the radio-button role, so a tap anywhere
                // calls onChoose with that entry. Which row shows as selected comes only from
                // s.chosen, so the mark moves only after the caller updates the screen.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .selectable(
                            selected = s.chosen == look,
                            role = Role.RadioButton,
                            onClick = { onChoose(look) },
                        )
                        .padding(horizontal = 16.dp, vertical = 10.dp)
                        .testTag("appearance-${look.name}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the texts all the width the radio button leaves, which
                    // keeps the buttons lined up at the right edge.
                    Column(Modifier.weight(1f)) {
                        Text(
                            stringResource(CheckTexts.of(look)),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.SemiBold,
                        )
                        // Only the SYSTEM entry gets a second, explanatory line.
                        if (look == Appearance.SYSTEM) {
                            Text(
                                stringResource(Res.string.appearance_system_text),
                                style = MaterialTheme.typography.bodyMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // onClick = null leaves clicks to the row's selectable modifier, so the button
                    // only shows state and is not a second tap target.
                    RadioButton(selected = s.chosen == look, onClick = null)
                }
            }
        }
    }
}

/**
 * A check mark on a coloured circle: ok, attention or not checked. It
 * carries its meaning as a content description, not just the colour.
 */
@Composable
private fun MarkDot(mark: Mark, modifier: Modifier = Modifier) {
    // This when must cover every Mark, so adding a Mark entry needs a colour and glyph here.
    val (back, glyph) = when (mark) {
        Mark.OK -> AppColors.ok to "\u2713"
        Mark.ATTENTION -> AppColors.warn to "!"
        Mark.NOT_CHECKED -> MaterialTheme.colorScheme.outline to "\u2013"
    }
    // The same words become the circle's content description, so the mark can be understood
    // without seeing its colour.
    val words = stringResource(CheckTexts.of(mark))
    Box(
        modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(back)
            .semantics { contentDescription = words },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph is drawn in the scheme's background colour.
        Text(
            glyph,
            style = MaterialTheme.typography.labelLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.background,
        )
    }
}

/**
 * Draws one check line as a mark, its wording and an optional fix button, with test tags built
 * from the line's kind, mark and fix names.
 */
@Composable
private fun CheckLineRow(line: CheckLine, onFix: (CheckFix) -> Unit, formatTime: (Long) -> String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag("check-line-${line.kind.name}"),
        verticalAlignment = Alignment.Top,
    ) {
        MarkDot(line.mark, Modifier.testTag("check-mark-${line.mark.name}"))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The first non-null of at and text becomes the format argument. When at is set, text
            // is ignored; for example, at = 1000 with the default formatTime gives "1000". With
            // both null, the string is used without an argument.
            val words = line.at?.let { stringResource(CheckTexts.of(line.kind), formatTime(it)) }
                ?: line.text?.let { stringResource(CheckTexts.of(line.kind), it) }
                ?: stringResource(CheckTexts.of(line.kind))
            Text(words, style = MaterialTheme.typography.bodyLarge)
            // The button appears only when the line has a fix, and tapping it passes that fix up
            // unchanged.
            line.fix?.let { fix ->
                SecondaryButton(
                    onClick = { onFix(fix) },
                    modifier = Modifier.testTag("check-fix-${fix.name}"),
                ) { Text(stringResource(CheckTexts.of(fix))) }
            }
        }
    }
}

/**
 * One group's lines — one server's, or the phone's. Null lines mean the
 * group is still being checked and show as running.
 */
@Composable
private fun CheckGroup(lines: List<CheckLine>?, onFix: (CheckFix) -> Unit, formatTime: (Long) -> String) {
    SettingsGroup {
        // Only null shows the running indicator; an empty list draws an empty group with no rows.
        if (lines == null) {
            Box(Modifier.padding(16.dp), contentAlignment = Alignment.TopStart) {
                Busy(stringResource(Res.string.check_running))
            }
        } else {
            lines.forEachIndexed { index, line ->
                if (index > 0) SettingsDivider()
                CheckLineRow(line, onFix, formatTime)
            }
        }
    }
}

/**
 * Check all's page: each server's lines first, then the phone's — every
 * line as a mark and a text, with a fix button where one applies.
 * `formatTime` words a line's moment.
 */
@Composable
fun CheckScreen(
    s: Screen.Check,
    onAgain: () -> Unit,
    onFix: (CheckFix) -> Unit,
    onDeviceCheck: () -> Unit,
    onBack: () -> Unit,
    formatTime: (Long) -> String = { it.toString() },
) {
    Page(stringResource(Res.string.check_title), onBack) {
        Sentence(stringResource(Res.string.check_intro), muted = true)
        // Servers are shown in list order, and each heading row is tagged with its server's id.
        for (card in s.state.servers) {
            Row(Modifier.testTag("check-server-${card.server.id}"), verticalAlignment = Alignment.CenterVertically) {
                ServerDot(card.server.colour)
                Spacer(Modifier.width(8.dp))
                Heading(card.server.drawn())
            }
            // card.lines may be null while this server is still being checked, which shows the
            // running indicator in its place.
            CheckGroup(card.lines, onFix, formatTime)
        }
        Heading(stringResource(Res.string.check_phone))
        // The phone's group always comes after every server's group.
        CheckGroup(s.state.phone, onFix, formatTime)
        // Disabled while a check is running.
        PrimaryButton(
            onAgain,
            Modifier.fillMaxWidth().testTag("check-again"),
            enabled = !s.state.running,
        ) { Text(stringResource(Res.string.check_again)) }
        // The device check entry is shown whatever the running state, and it only forwards the tap
        // to onDeviceCheck.
        Heading(stringResource(Res.string.check_device_check))
        SettingsGroup {
            SettingsRow(
                title = stringResource(Res.string.check_device_check),
                text = stringResource(Res.string.check_device_check_text),
                chevron = true,
                onClick = onDeviceCheck,
                modifier = Modifier.testTag("check-device"),
            )
        }
        // Adds space after the last group at the end of the page.
        Spacer(Modifier.size(8.dp))
    }
}
