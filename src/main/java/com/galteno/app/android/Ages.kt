/*
 * Converts a creation timestamp into whole elapsed minutes.
 */
package com.galteno.app.android

import com.galteno.app.core.Deadlines

/** 分钟龄：不小于 0；时间解析失败返回 null。 */
object Ages {
    /**
     * E.g. 150,000 ms elapsed gives 2.
     */
    fun minutes(createdAt: String, now: Long): Long? = try {
        ((now - Deadlines.parse(createdAt)!!) / 60_000L).coerceAtLeast(0L)
    } catch (e: Exception) { null }
}
