package com.galteno.app.android

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

/**
 * Settings: the paired servers, a pairing going on, adding a server, quick approve, notifications,
 * appearance, the checks, the update rows, then the version and the licences.
 */
@Composable
fun SettingsScreen(
    s: Screen.Settings,
    version: String,
    onOpenServer: (String) -> Unit,
    onAddServer: () -> Unit,
    onDeviceCheck: () -> Unit,
    onBack: () -> Unit,
    onPairServer: () -> Unit,
    onToggleQuickApprove: (Boolean) -> Unit,
    updateRows: @Composable () -> Unit,
    onOpenAppearance: () -> Unit,
    onOpenCheck: () -> Unit,
    onAllowNotifications: () -> Unit,
) {
    Page(stringResource(Res.string.settings_title), onBack) {
        Heading(stringResource(Res.string.settings_servers))
        SettingsGroup {
            s.servers.forEachIndexed { i, row ->
                if (i > 0) SettingsDivider()
                ServerRowLine(row, onOpenServer)
            }
            s.pairing?.let { host ->
                if (s.servers.isNotEmpty()) SettingsDivider()
                SettingsRow(
                    title = stringResource(Res.string.settings_pairing),
                    text = stringResource(Res.string.settings_pairing_open, host),
                    chevron = true,
                    onClick = onPairServer,
                    modifier = Modifier.testTag(Tags.BACK_TO_PAIRING),
                )
            }
        }
        // Eight servers is the most; then there is nothing to add.
        SecondaryButton(onAddServer, Modifier.fillMaxWidth().testTag(Tags.ADD_SERVER), enabled = !s.full) {
            Text(stringResource(Res.string.settings_add))
        }
        s.quickApprove?.let { on ->
            SettingsGroup {
                SwitchRow(
                    label = stringResource(Res.string.settings_quick),
                    text = stringResource(Res.string.settings_quick_text),
                    checked = on,
                    enabled = true,
                    testTag = Tags.QUICK_SWITCH,
                    onCheckedChange = onToggleQuickApprove,
                )
            }
        }
        s.notificationsAllowed?.let { allowed ->
            Heading(stringResource(Res.string.settings_notifications))
            SettingsGroup {
                // Only blocked notifications have something to do on a tap.
                SettingsRow(
                    title = stringResource(Res.string.settings_notifications_row),
                    text = stringResource(if (allowed) Res.string.settings_notifications_allowed else Res.string.settings_notifications_blocked),
                    chevron = !allowed,
                    onClick = if (allowed) null else onAllowNotifications,
                    modifier = Modifier.testTag(Tags.ALLOW_NOTIFICATIONS),
                )
            }
        }
        Heading(stringResource(Res.string.settings_appearance))
        SettingsGroup {
            SettingsRow(
                title = stringResource(Res.string.settings_appearance_row),
                text = stringResource(CheckTexts.of(s.appearance)),
                chevron = true,
                onClick = onOpenAppearance,
                modifier = Modifier.testTag(Tags.SETTINGS_APPEARANCE),
            )
        }
        Heading(stringResource(Res.string.settings_check))
        SettingsGroup {
            SettingsRow(
                title = stringResource(Res.string.settings_check_row),
                text = stringResource(Res.string.settings_check_text),
                chevron = true,
                onClick = onOpenCheck,
                modifier = Modifier.testTag(Tags.SETTINGS_CHECK),
            )
            SettingsDivider()
            SettingsRow(
                title = stringResource(Res.string.settings_device_check),
                chevron = true,
                onClick = onDeviceCheck,
                modifier = Modifier.testTag(Tags.SETTINGS_DEVICE_CHECK),
            )
        }
        updateRows()
        Heading(stringResource(Res.string.settings_about))
        SettingsGroup {
            SettingsRow(title = stringResource(Res.string.settings_version, version))
            SettingsDivider()
            SettingsRow(
                title = stringResource(Res.string.settings_licences),
                text = LocalLicences.current.joinToString("\n"),
            )
        }
    }
}

/** One server: its dot and name, its host and what is known of it; opens the server's page. */
@Composable
private fun ServerRowLine(row: ServerRow, onOpenServer: (String) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onOpenServer(row.tag.id) }
            .padding(horizontal = 16.dp, vertical = 12.dp)
            .testTag(Tags.SERVER_ROW),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ServerDot(row.tag.colour)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                row.tag.drawn(),
                Modifier.testTag(Tags.SERVER_NAME),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            val lines = listOfNotNull(
                row.host,
                row.account,
                if (row.waiting) stringResource(Res.string.settings_server_waiting) else null,
                if (row.answered == false) stringResource(Res.string.settings_server_no_answer) else null,
                if (row.notProven) stringResource(Res.string.settings_server_not_proven) else null,
            )
            lines.forEach {
                Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Text("\u203A", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}
