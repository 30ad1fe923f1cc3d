package com.galteno.app.android

import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.WaitingRequest

/** The state of one server's waiting requests: loading, failed, or loaded. */
sealed interface HomeList {
  data object Loading : HomeList

  /**
   * Carries the reason the requests could not be loaded.
   */
  data class Failed(val why: ApprovalFailure) : HomeList

  data class Loaded(val requests: List<WaitingRequest>) : HomeList
}
