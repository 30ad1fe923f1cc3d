package com.galteno.app.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.galteno.app.core.ServerColours
import org.jetbrains.compose.resources.stringResource

/**
 * One server's page: what is known of it and of this phone's pairing, the details switch, and
 * renaming, recolouring and forgetting it, each through its own dialog.
 */
@Composable
fun ServerScreen(
    s: Screen.ServerPage,
    onAskRename: () -> Unit,
    onRename: (String) -> Unit,
    onSaveRename: () -> Unit,
    onCancelRename: () -> Unit,
    onAskColour: () -> Unit,
    onColour: (String) -> Unit,
    onCancelColour: () -> Unit,
    onAskForget: () -> Unit,
    onForget: () -> Unit,
    onCancelForget: () -> Unit,
    onBack: () -> Unit,
    onDetails: (Boolean) -> Unit,
) {
    val info = s.info
    Page(info.tag.drawn(), onBack) {
        Heading(stringResource(Res.string.settings_server))
        SettingsGroup {
            SettingsRow(stringResource(Res.string.settings_host), info.host)
            SettingsDivider()
            SettingsRow(stringResource(Res.string.settings_org), info.org)
            SettingsDivider()
            SettingsRow(stringResource(Res.string.settings_account), info.account ?: stringResource(Res.string.settings_account_unknown))
            CheckTexts.ofGrade(info.grade)?.let {
                SettingsDivider()
                SettingsRow(stringResource(Res.string.settings_grade), stringResource(it), modifier = Modifier.testTag(Tags.GRADE))
            }
            SettingsDivider()
            // The proof is the fingerprint of the key the server proved by mail, if it did.
            val proof = info.pcKey?.let { stringResource(Res.string.check_pc_key_proven, it) }
                ?: stringResource(Res.string.settings_server_not_proven)
            SettingsRow(proof, modifier = Modifier.testTag(Tags.PROOF))
            if (!info.paired) {
                SettingsDivider()
                SettingsRow(stringResource(Res.string.settings_server_waiting))
            }
        }
        Heading(stringResource(Res.string.settings_phone))
        SettingsGroup {
            SettingsRow(stringResource(Res.string.settings_phone_name), info.phoneName)
            SettingsDivider()
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                Text(stringResource(Res.string.settings_fingerprint), style = MaterialTheme.typography.titleMedium)
                Text(
                    fingerprintLines(info.fingerprint),
                    Modifier.testTag(Tags.FINGERPRINT),
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        if (info.showDetails) {
            SettingsGroup {
                SwitchRow(
                    label = stringResource(Res.string.details_switch),
                    text = stringResource(Res.string.details_text),
                    checked = info.details,
                    enabled = !s.detailsBusy,
                    testTag = Tags.DETAILS_SWITCH,
                    onCheckedChange = onDetails,
                )
            }
            if (s.detailsBusy) Busy(stringResource(Res.string.details_busy))
            s.detailsNote?.let { Sentence(stringResource(Texts.of(it)), muted = true) }
        }
        Heading(stringResource(Res.string.settings_server_actions))
        SettingsGroup {
            SettingsRow(stringResource(Res.string.server_rename), chevron = true, onClick = onAskRename)
            SettingsDivider()
            SettingsRow(stringResource(Res.string.server_colour), chevron = true, onClick = onAskColour)
            SettingsDivider()
            SettingsRow(
                stringResource(Res.string.settings_forget),
                onClick = onAskForget,
                modifier = Modifier.testTag(Tags.FORGET_PAIRING),
            )
        }
    }
    s.rename?.let { name ->
        AlertDialog(
            onDismissRequest = onCancelRename,
            confirmButton = { TextButton(onSaveRename) { Text(stringResource(Res.string.save)) } },
            dismissButton = { TextButton(onCancelRename) { Text(stringResource(Res.string.cancel)) } },
            title = { Text(stringResource(Res.string.rename_title)) },
            text = {
                Column {
                    OutlinedTextField(
                        name,
                        onRename,
                        Modifier.fillMaxWidth().testTag(Tags.RENAME_FIELD),
                        label = { Text(stringResource(Res.string.rename_field)) },
                        singleLine = true,
                        isError = s.renameRefused,
                    )
                    if (s.renameRefused) Sentence(stringResource(Res.string.rename_refused), failure = true)
                }
            },
        )
    }
    if (s.choosingColour) {
        AlertDialog(
            onDismissRequest = onCancelColour,
            confirmButton = {},
            dismissButton = { TextButton(onCancelColour) { Text(stringResource(Res.string.cancel)) } },
            title = { Text(stringResource(Res.string.colour_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(Res.string.colour_text))
                    ServerColours.SET.chunked(4).forEach { line ->
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            line.forEach { c ->
                                Box(
                                    Modifier.size(40.dp).clip(CircleShape).clickable { onColour(c) }.testTag(Tags.COLOUR + c),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    ServerDot(c, Modifier.size(40.dp))
                                    // The colour the server has now.
                                    if (c == info.tag.colour) Text("\u2713", color = MaterialTheme.colorScheme.background)
                                }
                            }
                        }
                    }
                }
            },
        )
    }
    if (s.confirmForget) {
        AlertDialog(
            onDismissRequest = onCancelForget,
            confirmButton = { TextButton(onForget) { Text(stringResource(Res.string.settings_forget_confirm)) } },
            dismissButton = { TextButton(onCancelForget) { Text(stringResource(Res.string.cancel)) } },
            title = { Text(stringResource(Res.string.settings_forget_title)) },
            text = { Text(stringResource(Res.string.settings_forget_text)) },
        )
    }
}
