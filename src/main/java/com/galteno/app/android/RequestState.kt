/*
 * Models each state of a request: loading, showing a checked statement until a time, asking for a
 * number, and the end states declined, approved, failed or refused with their reasons.
 */
package com.galteno.app.android

import com.galteno.app.core.ApprovalFailure
import com.galteno.app.core.CheckedStatement
import com.galteno.app.core.StatementRefusal

sealed interface RequestState {
    data object Loading : RequestState
    data class Showing(val statement: CheckedStatement, val until: Long, val untilIsTheEnd: Boolean = false) : RequestState

    data class AskNumber(val wrong: Boolean = false) : RequestState

    data object Declined : RequestState
    data object Approved : RequestState
    data class Failed(val why: ApprovalFailure) : RequestState
    data class Refused(val why: StatementRefusal) : RequestState
}
