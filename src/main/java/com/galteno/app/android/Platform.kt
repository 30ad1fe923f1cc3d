package com.galteno.app.android

import androidx.compose.runtime.Composable

/** What [AppController] needs from its host platform. */
internal interface Platform {
  @Composable
  fun Scanner(notACode: Boolean, onText: (String) -> Unit, onManual: () -> Unit, onBack: () -> Unit)
  @Composable
  fun NotificationSteps(controller: AppController)
  @Composable
  fun DeviceCheckPage()
  /** Opens the place where a check's fix is applied. */
  @Composable
  fun fixOpener(): (CheckFix) -> Unit
  /**
   * Used where a millisecond time must appear as text on screen.
   */
  fun formatTime(millis: Long): String
  val updates: AppUpdates
}
