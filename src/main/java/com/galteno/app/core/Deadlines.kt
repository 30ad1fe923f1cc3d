package com.galteno.app.core

import java.time.DateTimeException
import java.time.OffsetDateTime

/** The server's times (ISO-8601 with an offset) as milliseconds, and the deadline of a request. */
object Deadlines {
    /** [iso] in milliseconds since 1970-01-01 UTC, or null when it does not parse. */
    fun parse(iso: String): Long? = try {
        OffsetDateTime.parse(iso).toInstant().toEpochMilli()
    } catch (_: DateTimeException) {
        null
    } catch (_: ArithmeticException) {
        // A year too far out for a Long of milliseconds.
        null
    }

    /**
     * The deadline of a request of [kind] that expires at [expiresAt]: that moment, the same for
     * every kind. An expiry that does not parse counts as over at [now].
     */
    fun of(kind: RequestKind, expiresAt: String, now: Long): Long = parse(expiresAt) ?: now
}
