package com.galteno.app.android

/** What the approval key can still do, read without a prompt. */
enum class ApprovalKeyState {
  USABLE,
  MISSING,
  /**
   * The key exists but can no longer be used.
   */
  INVALIDATED,
  /**
   * The state could not be read; this differs from MISSING.
   */
  UNKNOWN,
}
