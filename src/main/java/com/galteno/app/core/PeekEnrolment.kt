package com.galteno.app.core

/**
 * Outcome of enrolling this device's peeking key.
 */
sealed interface PeekEnrolment {
    /** Installed. */
    data object Enrolled : PeekEnrolment

    /** Failed, with the reason. */
    class Failed(val why: ApprovalFailure) : PeekEnrolment

    /** Enrolment was declined. */
    data object Declined : PeekEnrolment

    /** The other side is too old for this enrolment. */
    data object Older : PeekEnrolment
}
