/*
 * Gives composable code four named colors, each read from the current LocalPalette value when
 * accessed.
 */
package com.galteno.app.android

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object AppColors {
    /**
     * Each getter re-reads the palette on every access, so it can only be called from composable
     * code.
     */
    val ok: Color @Composable get() = LocalPalette.current.ok
    val warn: Color @Composable get() = LocalPalette.current.warn
    val bad: Color @Composable get() = LocalPalette.current.bad
    val inputBg: Color @Composable get() = LocalPalette.current.inputBg
}
