package com.galteno.app.android

import com.galteno.app.core.WaitingRequest

/** What a background peek found. */
sealed interface PeekResult {
  /**
   * An empty list is still an answer, distinct from Failed.
   */
  class Answered(val requests: List<WaitingRequest>) : PeekResult
  data object Failed : PeekResult
}
