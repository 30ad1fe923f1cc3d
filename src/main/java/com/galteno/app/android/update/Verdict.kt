package com.galteno.app.android.update

/** Verify's outcome. */
sealed interface Verdict {
    /** Passed, carrying the digest. */
    class Passed(val sha256: ByteArray) : Verdict

    /** Ruled not-ok, carrying the ruled reason. */
    data class Refused(val why: Refusal) : Verdict
}
