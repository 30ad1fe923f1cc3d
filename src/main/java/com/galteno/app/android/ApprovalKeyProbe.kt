package com.galteno.app.android

/** Reads whether the phone can still sign, without showing a prompt. */
fun interface ApprovalKeyProbe {
  /**
   * Answers for one server id; [Unknown] gives the same answer for every id.
   */
  fun state(serverId: String): ApprovalKeyState

  companion object {
    /** Reports [ApprovalKeyState.UNKNOWN] for every server. */
    val Unknown: ApprovalKeyProbe = ApprovalKeyProbe { ApprovalKeyState.UNKNOWN }
  }
}
