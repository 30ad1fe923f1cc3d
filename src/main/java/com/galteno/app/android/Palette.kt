package com.galteno.app.android

import androidx.compose.ui.graphics.Color

/** Colours for one theme mode, with their CSS custom-property names. */
class Palette(
  val bg: Color,
  val panel: Color,
  val panel2: Color,
  val inputBg: Color,
  val codeBg: Color,
  val fg: Color,
  val muted: Color,
  val accent: Color,
  val accentHover: Color,
  val onAccent: Color,
  val border: Color,
  val borderStrong: Color,
  val ok: Color,
  val bad: Color,
  val warn: Color,
) {
  /** Each colour under its CSS custom-property name, in declaration order. */
  val cssNames: Map<String, Color> = linkedMapOf(
    "--bg" to bg,
    "--panel" to panel,
    "--panel-2" to panel2,
    "--input-bg" to inputBg,
    "--code-bg" to codeBg,
    "--fg" to fg,
    "--muted" to muted,
    "--accent" to accent,
    "--accent-hover" to accentHover,
    "--on-accent" to onAccent,
    "--border" to border,
    "--border-strong" to borderStrong,
    "--ok" to ok,
    "--bad" to bad,
    "--warn" to warn,
  )
}
