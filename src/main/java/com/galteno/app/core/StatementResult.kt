package com.galteno.app.core

/**
 * A statement the server sent and this build checked, or why it is not checked.
 */
sealed interface StatementResult {
    /**
     * A result is either a checked statement or the single reason it was refused.
     */
    data class Checked(val statement: CheckedStatement) : StatementResult
    data class Refused(val why: StatementRefusal) : StatementResult
}
