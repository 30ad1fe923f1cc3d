/*
 * Tests StatementCheck.check by building statements with WebauthnChallenge.statement, deriving
 * each challenge from its statement with WebauthnChallenge.make and a fixed head, and expecting
 * either a Checked result for the given screen or one exact Refused reason. The tenant and request
 * id stay fixed, so each case changes one thing.
 */
package com.galteno.app.core

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StatementCheckTest {
    private val tenant = "Acme"
    private val id = "0a1b"
    /**
     * The bytes are 0..15. A challenge of this head followed by 16 zero bytes has the right start
     * but the wrong rest, and is refused as a mismatch.
     */
    private val head = ByteArray(16) { it.toByte() }

    private fun stmt(kind: String = "action", answer: JValue? = JStr("once"), lines: List<String> = listOf("run backup", "for db1")) =
        WebauthnChallenge.statement(tenant, kind, id, lines, answer)

    /**
     * The challenge a statement expects. The check compares the given base64url challenge with
     * this value.
     */
    private fun challengeFor(s: JValue) = B64u.encode(WebauthnChallenge.make("confirm", stmt = s, head = head))

    // A statement that has no challenge of its own gets one of zeros.
    private fun check(
        s: JValue,
        screen: StatementFor = StatementFor.Call,
        challenge: String? = runCatching { challengeFor(s) }.getOrElse { B64u.encode(ByteArray(32)) },
        requestId: String = id,
    ) =
        StatementCheck.check(s, challenge, tenant, requestId, screen)

    @Test
    fun acceptsTheStatementOfTheScreen() {
        val s = stmt(answer = JStr("24h"), lines = listOf("run\u200Bbackup"))
        val checked = (check(s, StatementFor.CallAnswer("24h")) as StatementResult.Checked).statement
        assertTrue(checked.longer)
        assertEquals(listOf("run\u200Bbackup"), checked.lines)
        assertEquals(listOf("run\\u200bbackup"), checked.shownLines)
        val device = DeviceId(ByteArray(16) { 7 })
        val challenge = B64u.decode(challengeFor(s))
        // The confirm message joins four parts in this order: the domain tag, the device bytes,
        // the decoded challenge, and the SHA-256 of the canonical statement.
        assertArrayEquals(
            concat(domain("a2m.phone-confirm/1"), device.bytes, challenge, Canonical.sha256(s)),
            checked.confirmMessage(device),
        )
        val once = (check(stmt()) as StatementResult.Checked).statement
        assertFalse(once.longer)
        assertTrue(check(stmt("signin", jobj("match" to JStr("42"))), StatementFor.SignIn("42")) is StatementResult.Checked)
        // A signin-switch statement is accepted only with a null answer. The same kind with "once"
        // is refused as NOT_A_STATEMENT.
        assertTrue(check(stmt("signin-switch", null), StatementFor.SignInSwitch) is StatementResult.Checked)
        assertTrue(check(stmt("mail-rule", null), StatementFor.Sent("mail-rule")) is StatementResult.Checked)
        assertTrue(check(stmt(answer = StatementCheck.QUICK_ANSWER), StatementFor.QuickCall) is StatementResult.Checked)
    }

    @Test
    fun refusesAnyMismatch() {
        val good = stmt()
        val other = stmt(lines = listOf("run restore"))
        fun with(key: String, v: JValue) = JObj(good.fields + (key to v))
        // The case index in the message points to the pair that failed. Some cases are less
        // obvious: a match of "042" is refused even when the screen expects "042". MAX_CHARS of
        // "x" plus one more line goes over the limit. A lone high surrogate is not a statement. A
        // challenge missing its first character, or a null challenge, is a mismatch.
        listOf(
            check(JArr(listOf(good))) to StatementRefusal.NOT_A_STATEMENT,
            check(with("extra", JInt(1))) to StatementRefusal.NOT_A_STATEMENT,
            check(with("v", JInt(2))) to StatementRefusal.NOT_A_STATEMENT,
            check(with("lines", JArr(listOf(JStr("a"), JInt(1))))) to StatementRefusal.NOT_A_STATEMENT,
            check(with("tenant", JStr("Other"))) to StatementRefusal.OTHER_TENANT,
            check(good, StatementFor.SignInSwitch) to StatementRefusal.OTHER_KIND,
            check(stmt("signin-switch"), StatementFor.SignInSwitch) to StatementRefusal.NOT_A_STATEMENT,
            check(stmt(answer = null)) to StatementRefusal.NOT_A_STATEMENT,
            check(good, requestId = "0a1c") to StatementRefusal.OTHER_REQUEST,
            check(stmt(answer = JStr("24h"))) to StatementRefusal.OTHER_ANSWER,
            check(good, StatementFor.QuickCall) to StatementRefusal.OTHER_ANSWER,
            check(stmt("signin", jobj("match" to JStr("43"))), StatementFor.SignIn("42")) to StatementRefusal.OTHER_ANSWER,
            check(stmt("signin", jobj("match" to JStr("042"))), StatementFor.SignIn("042")) to StatementRefusal.OTHER_ANSWER,
            check(stmt(lines = emptyList())) to StatementRefusal.NO_LINES,
            check(stmt(lines = List(StatementCheck.MAX_LINES + 1) { "x" })) to StatementRefusal.TOO_LONG,
            check(stmt(lines = listOf("x".repeat(StatementCheck.MAX_CHARS), "y"))) to StatementRefusal.TOO_LONG,
            check(stmt(lines = listOf("a\uD800"))) to StatementRefusal.NOT_A_STATEMENT,
            check(good, challenge = challengeFor(other)) to StatementRefusal.CHALLENGE_MISMATCH,
            check(good, challenge = B64u.encode(head + ByteArray(16))) to StatementRefusal.CHALLENGE_MISMATCH,
            check(good, challenge = challengeFor(good).drop(1)) to StatementRefusal.CHALLENGE_MISMATCH,
            check(good, challenge = null) to StatementRefusal.CHALLENGE_MISMATCH,
        ).forEachIndexed { i, (result, why) -> assertEquals("case $i", StatementResult.Refused(why), result) }
    }
}
