package com.galteno.app.android

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The dark palette. */
val DarkPalette = Palette(
    Color(0xFF0A0A0A),
    Color(0xFF161616),
    Color(0xFF202020),
    Color(0xFF1B1B1B),
    Color(0xFF000000),
    Color(0xFFF4EFE8),
    Color(0xFFA89E8F),
    Color(0xFFFF7A18),
    Color(0xFFFF9542),
    Color(0xFF0A0A0A),
    Color(0xFF34302A),
    Color(0xFF4B453B),
    Color(0xFF3AD07F),
    Color(0xFFFF5A4D),
    Color(0xFFF5B73C),
)

/** The light palette. */
val LightPalette = Palette(
    Color(0xFFFFFFFF),
    Color(0xFFF5F6F8),
    Color(0xFFEAECF0),
    Color(0xFFFFFFFF),
    Color(0xFFF0F1F4),
    Color(0xFF15181C),
    Color(0xFF5C6470),
    Color(0xFFC2410C),
    Color(0xFF9A340A),
    Color(0xFFFFFFFF),
    Color(0xFFDADDE2),
    Color(0xFFB9BEC7),
    Color(0xFF15803D),
    Color(0xFFB91C1C),
    Color(0xFFB45309),
)

/** The colour scheme's scrim: the dark palette's code background. */
val Scrim: Color = DarkPalette.codeBg

/** Every size of the shape scale uses the same 4dp corner. */
val AppShapes = run {
    // A single shape instance serves every size, so changing this one corner changes the whole
    // scale.
    val corner = RoundedCornerShape(4.dp)
    Shapes(
        extraSmall = corner,
        small = corner,
        medium = corner,
        large = corner,
        extraLarge = corner,
    )
}

/** The default Material type scale with smaller body styles and tighter line heights; headers keep the defaults. */
val AppTypography = Typography().run {
    // Each body style keeps a line height of 1.5 times its font size: 15sp gives 22.5sp, 14sp
    // gives 21sp and 12sp gives 18sp.
    copy(
        bodyLarge = bodyLarge.copy(fontSize = 15.sp, lineHeight = 22.5.sp),
        bodyMedium = bodyMedium.copy(fontSize = 14.sp, lineHeight = 21.sp),
        bodySmall = bodySmall.copy(fontSize = 12.sp, lineHeight = 18.sp),
    )
}

/**
 * Static, so swapping the provided palette recomposes the whole subtree. Reads outside SharedTheme
 * get the dark palette.
 */
internal val LocalPalette = staticCompositionLocalOf { DarkPalette }

/** The translucent backdrop drawn when the theme is not hosting a window. */
private val SCRIM = Color(0x99000000)

/**
 * Lists nothing unless a caller provides it.
 */
val LocalLicences: ProvidableCompositionLocal<List<String>> = staticCompositionLocalOf { emptyList() }

/**
 * Themes the tree with the dark or light [Palette]: provides it through [LocalPalette] and builds the
 * Material 3 scheme, shapes and type from it.
 *
 * With [window] the window's look follows the palette and the content sits on the scheme's background;
 * without it the content sits on a translucent scrim.
 */
@Composable
fun SharedTheme(dark: Boolean, window: Boolean = true, content: @Composable () -> Unit) {
    val palette = if (dark) DarkPalette else LightPalette
    // The palette is provided outside MaterialTheme so the content can read both the raw palette
    // and the scheme built from it.
    CompositionLocalProvider(LocalPalette provides palette) {
        MaterialTheme(
            colorScheme = colorSchemeOf(palette, dark),
            shapes = AppShapes,
            typography = AppTypography,
        ) {
            // The window's look is only set when hosting a window. The scrim variant leaves the
            // window untouched.
            if (window) WindowLookEffect(dark, palette.bg)
            // Opaque background in a window, translucent scrim otherwise.
            Surface(modifier = Modifier.fillMaxSize(), color = if (window) MaterialTheme.colorScheme.background else SCRIM, content = content)
        }
    }
}

/** The Material 3 colour scheme over the palette [p]. */
fun colorSchemeOf(p: Palette, dark: Boolean): ColorScheme = ColorScheme(
    primary = p.accent, onPrimary = p.onAccent, primaryContainer = p.panel2, onPrimaryContainer = p.fg,
    inversePrimary = p.accentHover, secondary = p.muted, onSecondary = p.bg, secondaryContainer = p.panel2,
    onSecondaryContainer = p.fg, tertiary = p.warn, onTertiary = p.bg, tertiaryContainer = p.panel2, onTertiaryContainer = p.fg,
    background = p.bg, onBackground = p.fg, surface = p.panel, onSurface = p.fg, surfaceVariant = p.panel2, onSurfaceVariant = p.muted,
    surfaceTint = p.accent, inverseSurface = p.fg, inverseOnSurface = p.bg,
    error = p.bad, onError = p.bg, errorContainer = p.panel2, onErrorContainer = p.bad,
    outline = p.borderStrong, outlineVariant = p.border,
    scrim = Scrim, surfaceBright = p.panel2, surfaceDim = p.bg, surfaceContainer = p.panel, surfaceContainerHigh = p.panel, surfaceContainerHighest = p.panel2,
    surfaceContainerLow = p.panel, surfaceContainerLowest = p.bg, primaryFixed = p.accent, primaryFixedDim = p.accentHover, onPrimaryFixed = p.onAccent,
    onPrimaryFixedVariant = p.onAccent, secondaryFixed = p.muted, secondaryFixedDim = p.muted, onSecondaryFixed = p.bg, onSecondaryFixedVariant = p.bg,
    tertiaryFixed = p.warn, tertiaryFixedDim = p.warn, onTertiaryFixed = p.bg, onTertiaryFixedVariant = p.bg,
)
