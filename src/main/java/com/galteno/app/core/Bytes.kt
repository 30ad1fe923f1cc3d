/*
 * Byte helpers: domain encodes a printable-ASCII label with a trailing NUL, concat joins arrays in
 * argument order, and constantTimeEquals compares arrays.
 */
package com.galteno.app.core

// Domain strings are printable ASCII, NUL-terminated.
fun domain(text: String): ByteArray {
    // Barring NUL inside the label keeps the appended terminator its only zero byte, so every
    // label stays unambiguous.
    require(text.all { it.code in 0x20..0x7e }) { "a domain string is printable ASCII" }
    return "$text\u0000".encodeToByteArray()
}

fun concat(vararg parts: ByteArray): ByteArray {
    var total = 0
    for (p in parts) total += p.size
    val out = ByteArray(total)
    var at = 0
    for (p in parts) {
        p.copyInto(out, at)
        at += p.size
    }
    return out
}

// Length-equal byte comparison without an early exit.
fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean {
    if (a.size != b.size) return false
    var diff = 0
    for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
    return diff == 0
}
