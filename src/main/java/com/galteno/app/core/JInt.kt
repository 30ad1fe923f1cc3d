package com.galteno.app.core

/**
 * A JSON integer, held as the exact decimal that was read or written, of at most
 * [MAX_DIGITS] digits. Only integers are built here.
 */
class JInt private constructor(val digits: String) : JValue {
    /**
     * Equality is by digits. Because parse folds "-0" into "0", parse("-0") equals JInt(0).
     */
    override fun equals(other: Any?): Boolean = other is JInt && other.digits == digits

    override fun hashCode(): Int = digits.hashCode()

    override fun toString(): String = digits

    /**
     * Null when the value lies outside the Long range.
     */
    fun toLongOrNull(): Long? = digits.toLongOrNull()

    companion object {
        const val MAX_DIGITS = 4300

        operator fun invoke(value: Long): JInt = JInt(value.toString())

        operator fun invoke(value: Int): JInt = JInt(value.toString())

        // "-", "+1", "007" and "-01" are refused. The digit limit counts digits only, so a minus
        // sign does not count toward 4300.
        fun parse(text: String): JInt {
            val body = if (text.startsWith("-")) text.substring(1) else text
            val wellFormed =
                body.isNotEmpty() &&
                    body.all { it in '0'..'9' } &&
                    (body.length == 1 || body[0] != '0') // "-0" counts; a leading zero does not
            if (!wellFormed) throw CanonicalError("not an integer: $text")
            if (body.length > MAX_DIGITS) {
                throw CanonicalError("an integer of more than 4300 digits is refused by the reference")
            }
            // "-0" is held as "0".
            return JInt(if (body == "0") "0" else text)
        }
    }
}
