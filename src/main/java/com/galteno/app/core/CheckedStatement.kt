package com.galteno.app.core

/**
 * A statement that passed [StatementCheck]: what it says, and the challenge and digest the
 * confirmation is signed over. Equal only to itself, so a statement shown again is a new one.
 */
class CheckedStatement private constructor(
    val tenant: String,
    val requestId: String,
    val kind: RequestKind,
    /** The lines as the server wrote them. */
    val lines: List<String>,
    private val challenge: ByteArray,
    private val digest: ByteArray,
    /** The answer the statement grants, or null for the sign-in, switch and sent screens. */
    private val answer: String?,
) {
    /** Whether the answer is one of the longer ones. */
    val longer: Boolean get() = answer in StatementCheck.LONGER

    /** The lines with every hidden code point escaped, for display. */
    val shownLines: List<String> get() = lines.map(Glyphs::escaped)

    /** What the approval key signs to confirm this statement from [deviceId]. */
    fun confirmMessage(deviceId: DeviceId): ByteArray = PhoneProtocol.confirmMessage(deviceId, challenge, digest)

    companion object {
        fun make(
            tenant: String,
            requestId: String,
            kind: RequestKind,
            lines: List<String>,
            challenge: ByteArray,
            digest: ByteArray,
            answer: String?,
        ) = CheckedStatement(tenant, requestId, kind, lines.toList(), challenge.copyOf(), digest.copyOf(), answer)
    }
}
