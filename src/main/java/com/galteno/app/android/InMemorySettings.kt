package com.galteno.app.android

/** Settings held in memory only. */
class InMemorySettings(
  override var quickApprove: Boolean = true,
  override var appearance: Appearance = Appearance.SYSTEM,
) : AppSettings
