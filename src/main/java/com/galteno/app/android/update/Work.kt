package com.galteno.app.android.update

/** Where one check stands — exactly one arm at a time. */
sealed interface Work {
    /** The slot: nothing being worked. */
    data object None : Work

    /** Checking the offer. */
    data class Checking(val offer: Offer) : Work

    /** The artifact is on the wire; bytes read so far, and the total if known. */
    data class Downloading(val offer: Offer, val read: Long, val total: Long?) : Work

    /** Ended, with a note saying why. */
    data class Ended(val note: UpdateNote) : Work

    /** Installing the offer. */
    data class Installing(val offer: Offer) : Work

    /** The offer needs a switch. */
    data class NeedsSwitch(val offer: Offer) : Work
}
