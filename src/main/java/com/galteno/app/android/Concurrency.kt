package com.galteno.app.android

private const val NANOS_PER_MILLI = 1_000_000L
/**
 * Anything above this overflows when multiplied: Long.MAX_VALUE / 1_000_000 is 9_223_372_036_854
 * ms.
 */
private const val MAX_MILLIS_REPRESENTABLE_AS_NANOS = Long.MAX_VALUE / NANOS_PER_MILLI

/**
 * [millis] as nanoseconds, saturating at [Long.MAX_VALUE] instead of wrapping
 * negative when the multiplication would overflow.
 */
fun millisToNanos(millis: Long): Long =
  if (millis > MAX_MILLIS_REPRESENTABLE_AS_NANOS) Long.MAX_VALUE else millis * NANOS_PER_MILLI
