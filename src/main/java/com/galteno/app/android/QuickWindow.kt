package com.galteno.app.android

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The notification window: a centred panel over the scrim with the server's [label], once known,
 * and what the window is doing. While confirming, the system prompt sits on top of it.
 */
@Composable
fun QuickWindow(label: ServerTag?, step: QuickStep) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Panel {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                label?.let {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        ServerDot(it.colour)
                        Spacer(Modifier.width(8.dp))
                        Text(it.drawn(), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    }
                }
                // Checking and confirming read the same; only a decline says so.
                Busy(stringResource(if (step == QuickStep.DECLINING) R.string.quick_declining else R.string.quick_checking))
            }
        }
    }
}
