package com.galteno.app.core

/** A moment held in the store, shown as a UTC date and time. */
object HeldTime {

    /** [iso] as a date and a time, or null when it does not parse. */
    fun of(iso: String?): String? {
        // Gives null when iso is null or Deadlines.parse gives null.
        val millis = iso?.let { Deadlines.parse(it) } ?: return null

        fun two(n: Long) = n.toString().padStart(2, '0')

        // floorDiv keeps times before 1970 on the right day: -1 ms is minute -1, day -1, shown as
        // 23:59.
        val minutes = millis.floorDiv(60_000L)
        val days = minutes.floorDiv(1440L)
        val inDay = minutes - 1440 * days
        // The proleptic Gregorian date of [days] from 1970-01-01.
        val z = 719468 + days
        val era = z.floorDiv(146097L)
        val doe = z - 146097 * era
        val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
        val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
        val mp = (5 * doy + 2) / 153
        val d = doy - (153 * mp + 2) / 5 + 1
        val m = if (mp < 10) mp + 3 else mp - 9
        val y = yoe + 400 * era + if (m <= 2) 1 else 0
        return "$y-${two(m)}-${two(d)} ${two(inDay / 60)}:${two(inDay % 60)} UTC"
    }
}
