package com.galteno.app.android

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource

/**
 * The shared theme, with this build's licences provided to the content.
 */
@Composable
fun AppTheme(dark: Boolean, window: Boolean = true, content: @Composable () -> Unit) {
    // The licences array plus the push client's licence; empty entries are dropped.
    val licences = (stringArrayResource(R.array.licences).toList() + stringResource(R.string.licence_push))
        .filter { it.isNotEmpty() }
    // Provided inside SharedTheme, so any composable in content reads this list from localLicences
    // instead of loading the resources itself.
    SharedTheme(dark, window) {
        CompositionLocalProvider(LocalLicences provides licences, content = content)
    }
}
