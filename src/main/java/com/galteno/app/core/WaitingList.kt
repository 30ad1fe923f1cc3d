package com.galteno.app.core

/** The result of looking at the waiting list. */
sealed interface WaitingList {
    /**
     * An empty list is Loaded with no requests; Failed keeps only the reason.
     */
    class Loaded(val requests: List<WaitingRequest>) : WaitingList
    class Failed(val why: ApprovalFailure) : WaitingList
}
