/*
 * Checks a statement object locally and returns either StatementResult.Checked or
 * StatementResult.Refused with the first reason found. check works in a fixed order: shape and
 * version, tenant, kind against the screen, the screen's exact key set, request id, the answer the
 * screen demands, line count and size, then the base64url challenge and the statement digest. Only
 * when every step passes does it build a CheckedStatement. That order decides which refusal is
 * reported when several apply.
 */
package com.galteno.app.core

import com.galteno.app.core.StatementRefusal.CHALLENGE_MISMATCH
import com.galteno.app.core.StatementRefusal.NOT_A_STATEMENT
import com.galteno.app.core.StatementRefusal.NO_LINES
import com.galteno.app.core.StatementRefusal.OTHER_ANSWER
import com.galteno.app.core.StatementRefusal.OTHER_KIND
import com.galteno.app.core.StatementRefusal.OTHER_REQUEST
import com.galteno.app.core.StatementRefusal.OTHER_TENANT
import com.galteno.app.core.StatementRefusal.TOO_LONG

/**
 * The local check of a statement: its fields against the request and the screen, its size, and
 * the challenge it was signed under.
 */
object StatementCheck {
    /**
     * A statement may have at most 400 lines, and the lengths of all lines together may be at most
     * 65,536 characters. One more of either is refused as TOO_LONG.
     */
    const val MAX_LINES = 400
    const val MAX_CHARS = 65_536
    val KEYS = setOf("v", "tenant", "kind", "id", "lines", "answer")
    val SWITCH_KEYS = setOf("v", "tenant", "kind", "id", "lines")
    const val MATCH = "match"
    const val KIND = "action"
    const val ANSWER = "once"

    val LONGER = listOf("1h", "24h", "always")
    val ANSWERS = listOf(ANSWER) + LONGER

    // A match number: two or three digits without a leading zero.
    fun isMatch(s: String) = s.length in 2..3 && s.all { it in '0'..'9' } && s[0] != '0'

    fun check(
        statement: JValue?,
        challengeB64u: String?,
        tenant: String,
        requestId: String,
        screen: StatementFor = StatementFor.Call,
    ): StatementResult {
        val obj = statement as? JObj
            ?: return refused(NOT_A_STATEMENT)
        // This first gate accepts either key set. The per-screen check below narrows it to the one
        // set that screen expects.
        if (obj.fields.keys != KEYS && obj.fields.keys != SWITCH_KEYS) return refused(NOT_A_STATEMENT)
        if (obj["v"] != JInt(1)) return refused(NOT_A_STATEMENT)
        val lines = obj["lines"] as? JArr
            ?: return refused(NOT_A_STATEMENT)
        // The return inside map leaves check itself, so a single non-string line refuses the whole
        // statement.
        val shown = lines.items.map { (it as? JStr)?.value ?: return refused(NOT_A_STATEMENT) }
        val committedTenant = (obj["tenant"] as? JStr)?.value
            ?: return refused(NOT_A_STATEMENT)
        val committedKind = (obj["kind"] as? JStr)?.value ?: return refused(NOT_A_STATEMENT)
        val committedId = (obj["id"] as? JStr)?.value ?: return refused(NOT_A_STATEMENT)
        if (committedTenant != tenant) return refused(OTHER_TENANT)
        if (committedKind != screen.wire) return refused(OTHER_KIND)
        // Each screen expects one exact key set: a key outside it is a field the person was never shown.
        val closed = screen != StatementFor.SignInSwitch && screen !is StatementFor.Sent
        if (obj.fields.keys != if (closed) KEYS else SWITCH_KEYS) return refused(NOT_A_STATEMENT)
        if (committedId != requestId) return refused(OTHER_REQUEST)
        // Each screen fixes the answer the statement must carry.
        when (screen) {
            StatementFor.Call -> {
                val answer = (obj["answer"] as? JStr)?.value
                    ?: return refused(NOT_A_STATEMENT)
                if (answer != ANSWER) return refused(OTHER_ANSWER)
            }
            is StatementFor.CallAnswer -> if (obj["answer"] != JStr(screen.answer))
                return refused(OTHER_ANSWER)
            StatementFor.QuickCall -> if (obj["answer"] != QUICK_ANSWER)
                return refused(OTHER_ANSWER)
            is StatementFor.SignIn -> {
                // The typed match is validated first, so "07" or "1234" is refused before the
                // answer is compared. "42" must then appear as {"match": "42"}.
                if (!isMatch(screen.typed)) return refused(OTHER_ANSWER)
                if (obj["answer"] != JObj(mapOf("match" to JStr(screen.typed))))
                    return refused(OTHER_ANSWER)
            }
            StatementFor.SignInSwitch, is StatementFor.Sent -> {}
        }
        // An empty lines array passes every shape check and is caught only here, after the answer
        // checks.
        if (shown.isEmpty()) return refused(NO_LINES)
        if (shown.size > MAX_LINES || shown.sumOf { it.length } > MAX_CHARS) return refused(TOO_LONG)

        val challenge = try {
            // A missing challenge and an EncodingError are both refused as CHALLENGE_MISMATCH.
            challengeB64u?.let { B64u.decode(it, WebauthnChallenge.CHALLENGE_BYTES) } ?: return refused(CHALLENGE_MISMATCH)
        } catch (_: EncodingError) {
            return refused(CHALLENGE_MISMATCH)
        }
        val digest = try {
            // A ChallengeError while digesting is treated as a malformed statement, not as a
            // challenge mismatch.
            WebauthnChallenge.statementDigest(obj)
        } catch (_: ChallengeError) {
            return refused(NOT_A_STATEMENT)
        }
        // The challenge must be the one made for confirming this very statement.
        if (!WebauthnChallenge.isFor(challenge, "confirm", stmt = obj)) return refused(CHALLENGE_MISMATCH)
        // Call and QuickCall record "once", and CallAnswer records the screen's answer. Sign-in,
        // switch and sent screens record null.
        val answered = when (screen) {
            StatementFor.Call, StatementFor.QuickCall -> ANSWER
            is StatementFor.CallAnswer -> screen.answer
            else -> null
        }
        val check = CheckedStatement.make(
            tenant, requestId, screen.kind, shown, challenge, digest,
            answered,
        )
        return StatementResult.Checked(check)
    }

    /**
     * A quick call's answer must equal this object exactly: "once" with quick set to true.
     */
    val QUICK_ANSWER = JObj(mapOf("answer" to JStr(ANSWER), "quick" to JBool(true)))

    private fun refused(why: StatementRefusal) = StatementResult.Refused(why)
}
